package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.coachTarget
import kotlin.math.roundToLong

/** Make a grade up and feel the grade: add the scores you expect, drop what you'd want out. */
@Composable
private fun WhatIfRow(
    x: CourseGrade.Item,
    possible: Double?,
    cutoff: Double,
    score: String,
    outOf: String,
    dropped: Boolean,
    onScore: (String) -> Unit,
    onOutOf: (String) -> Unit,
    onDrop: (Boolean) -> Unit,
    onReset: () -> Unit,
) {
    // Blank or unparseable input gives null, which means no what-if score is set.
    val typed = score.toDoubleOrNull()
    val added = typed != null || dropped
    // A missing total counts as 0, so the row shows "—" for the percentage and the preset scores
    // would all be 0.
    val p = possible ?: 0.0
    var menu by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .background(if (added) C.accentSoft else C.card)
            .padding(start = if (added) 0.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3dp accent bar takes the place of the 3dp start padding, so the content stays put
        // when the row turns into a what-if.
        if (added) Box(Modifier.width(3.dp).height(64.dp).background(C.accent))
        Row(
            Modifier
                .weight(1f)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(x.title, style = Theme.subhead.copy(
                    fontWeight = FontWeight.Medium,
                    textDecoration = if (dropped) TextDecoration.LineThrough else null,
                ), color = if (dropped) C.tertiary else C.text, maxLines = 2)
                Text(
                    when {
                        dropped -> "Left out of the grade"
                        // Shows the real score (or "Not graded") next to the percentage the typed
                        // score would give.
                        typed != null -> "${if (x.earned != null) scoreText(x) else "Not graded"} → ${
                            if (p > 0) Fmt.pct(typed / p * 100, 0) else "—"
                        }"
                        x.earned != null -> "Real ${scoreText(x)}${x.pct?.let { " · ${Fmt.pct(it, 0)}" } ?: ""}"
                        else -> "Not graded yet${Fmt.wallDate(x.due)?.let { " · due ${Fmt.short(it)}" } ?: ""}"
                    },
                    style = Theme.footnote,
                    color = if (typed != null && p > 0 && typed / p * 100 >= cutoff) C.good else C.secondary,
                )
            }
            Spacer(Modifier.width(4.dp))
            if (dropped) {
                PillButton("Count it", onClick = { onDrop(false) })
            } else {
                // Type a score; type into it to try a different one.
                ScoreBox(score, placeholder = x.earned?.let { Fmt.num(it) } ?: "—",
                    changed = typed != null, onChange = onScore,
                    modifier = Modifier.coachTarget("grades.score.${x.id}"))
                Spacer(Modifier.width(4.dp))
                if (x.possible != null) {
                    Text("/ ${Fmt.num(p)}", style = Theme.subhead, color = C.secondary)
                } else {
                    // No declared total — ask for it.
                    Text("/", style = Theme.subhead, color = C.secondary)
                    Spacer(Modifier.width(4.dp))
                    ScoreBox(outOf, placeholder = "pts", changed = false, onChange = onOutOf, width = 50)
                }
            }
            Box {
                // Needs a total above 0 for the presets to mean anything. A dropped row keeps the
                // menu so it can be cleared or scored again.
                IconButton(onClick = { menu = true }, enabled = p > 0 || dropped) {
                    Icon(Icons.Filled.MoreVert, "Try another score", tint = C.text)
                }
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    for (pc in listOf(100.0, 90.0, 80.0, 70.0)) {
                        // Score for this percentage of the total, to two decimals.
                        val v = (p * pc / 100 * 100).roundToLong() / 100.0
                        DropdownMenuItem(
                            text = { Text("${pc.toLong()}% • ${Fmt.num(v)} of ${Fmt.num(p)}") },
                            onClick = {
                                menu = false
                                if (dropped) onDrop(false)
                                onScore(Fmt.num(v))
                            },
                        )
                    }
                    HorizontalDivider()
                    if (!dropped) DropdownMenuItem(
                        text = { Text("Leave it out of the grade") },
                        onClick = { menu = false; onDrop(true) },
                    )
                    // Only offered when there is a typed score or a drop to undo.
                    if (added) DropdownMenuItem(
                        text = { Text("Clear") },
                        onClick = { menu = false; onReset() },
                    )
                }
            }
        }
    }
}
