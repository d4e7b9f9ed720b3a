package com.galravio.dewey.ui.todo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.C

/** Status note for an item: text, colour and a handed-in flag, or null when none applies. */
@Composable
private fun statusNote(item: ItemState): Triple<String, Color, Boolean>? =
    when {
        // Order matters: submitted wins over turnedIn, and both outrank the exam, external and
        // done checks below.
        item.submitted -> Triple(
            "Submitted on Schoology" + if (item.statusLate == true) " · late" else "",
            C.good, true
        )
        item.turnedIn -> Triple("Turned in · not on Schoology", C.good, true)
        // Exams get no note unless submitted or turned in, even when done or gone from Schoology.
        item.isExam -> null
        item.external -> if (item.done) Triple("Done · check it in Schoology", C.accent, false)
                         else Triple("Google Assignment · turn in on Schoology", C.secondary, false)
        item.done -> Triple(
            if (item.hasDropbox) "Done · not submitted yet" else "Done", C.accent, false
        )
        !item.inSchoology -> Triple("Not on Schoology anymore · tick when done", C.secondary, false)
        else -> null
    }

/**
 * Check indicator for an item. Unfinished items show an open circle, dashed in the tertiary tint
 * when the item has no NeoPlan id while NeoPlan is connected. Done items (studied, for exams)
 * show an accent check in an accent-tinted circle; submitted or turned-in items show a
 * good-tinted seal.
 */
@Composable
fun CheckMark(item: ItemState, size: Dp = 24.dp) {
    // Read so the mark recomposes when the model revision changes.
    model.revision.intValue
    val good = C.good; val acc = C.accent; val accSoft = C.accentSoft
    // An item missing its NeoPlan id while NeoPlan is connected gets the dashed tertiary ring.
    val added = item.neoPlanId == null && NeoPlanClient.connected
    val ringColor = if (added) C.tertiary else C.secondary
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        when {
            // The seal takes precedence over the done or studied check.
            item.submitted || item.turnedIn ->
                Icon(Icons.Filled.Verified, null, tint = good,
                    modifier = Modifier.size(size * 1.12f))
            // Exams count as finished when studied; other items when done.
            if (item.isExam) item.studied else item.done -> {
                Canvas(Modifier.size(size)) {
                    drawCircle(color = accSoft)
                    // Inset by 1dp so the 2dp stroke, centred on the radius, ends at the edge: at
                    // 24dp the radius is 11dp and the stroke spans 10–12dp.
                    drawCircle(color = acc, radius = this.size.minDimension / 2 - 1.dp.toPx(),
                        style = Stroke(2.dp.toPx()))
                }
                Icon(Icons.Outlined.Check, null, tint = acc, modifier = Modifier.size(size * 0.62f))
            }
            else -> Canvas(Modifier.size(size)) {
                // Dash lengths are raw pixels (6 on, 5 off), so they do not scale with density.
                drawCircle(
                    color = ringColor, radius = this.size.minDimension / 2 - 1.dp.toPx(),
                    style = Stroke(
                        1.6.dp.toPx(),
                        pathEffect = if (added) PathEffect.dashPathEffect(floatArrayOf(6f, 5f)) else null
                    )
                )
            }
        }
    }
}
