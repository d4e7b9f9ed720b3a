package com.galravio.dewey.ui.grades

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.CountBadge
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// Part of the grades screen file: the expandable header row for one grade category,
// showing its title, item count, new-item badge, percentage and weight.

/** The expandable header row for a category. */
@Composable
private fun CategoryHeader(
    cat: CourseGrade.Category,
    count: Int,
    newCount: Int,
    open: Boolean,
    whatIfOn: Boolean,
    moved: Boolean,
    realPct: Double?,
    toggle: () -> Unit,
) {
    // The floor text is empty when the status is unrecognised and the category has points
    // possible; with none possible it reads "No grades yet".
    val floor = floorText(cat)
    // Open shows only the floor line, which may be empty; closed puts the count first, e.g. "1
    // item" or "3 items · Any score here keeps your A".
    val sub =
        if (open) {
            floor
        } else {
            "$count item${if (count == 1) "" else "s"}" +
                if (floor.isEmpty()) "" else " · $floor"
        }
    // Taps are ignored while what-if mode is on, so the open or closed state cannot change during
    // what-if editing.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !whatIfOn, onClick = toggle).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron is dropped in what-if mode to match the disabled toggle; when open it is
        // rotated 90 degrees to point down.
        if (!whatIfOn) {
            Icon(
                Icons.Outlined.KeyboardArrowRight,
                contentDescription = if (open) "Expanded" else "Collapsed",
                tint = C.secondary,
                modifier = Modifier.size(20.dp).then(if (open) Modifier.graphicsRotate(90f) else Modifier),
            )
            Spacer(Modifier.width(4.dp))
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cat.title, color = C.text, style = Theme.headline)
                // The new-item badge shows only while the category is closed.
                if (newCount > 0 && !open) {
                    Spacer(Modifier.width(6.dp))
                    CountBadge("$newCount new")
                }
            }
            Text(
                sub,
                color = if (cat.floorStatus == "out") C.late else C.secondary,
                style = Theme.footnote,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When the what-if score differs, the real percentage appears struck through
                // before the new one.
                if (moved) {
                    Text(
                        Fmt.pct(realPct),
                        color = C.tertiary,
                        style = Theme.caption.copy(textDecoration = TextDecoration.LineThrough),
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    Fmt.pct(cat.pct),
                    color = if (moved) C.accent else C.text,
                    style =
                        Theme.subhead.copy(
                            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                        ),
                )
            }
            // A category with no weight shows no weight line.
            cat.weight?.let { Text(Fmt.num(it) + "% of grade", color = C.tertiary, style = Theme.caption) }
        }
    }
}

/** Rotates the content by [deg] degrees. */
private fun Modifier.graphicsRotate(deg: Float): Modifier = rotate(deg)

/** Plain-language headroom line for a category. */
private fun floorText(c: CourseGrade.Category): String =
    when (c.floorStatus) {
        "out" -> "This category alone can't reach the A line"
        "any" -> "Any score here keeps your A"
        "need" -> "A holds down to ${Fmt.pct(c.floor)} here"
        else -> if (c.possible > 0) "" else "No grades yet"
    }
