/*
 * Draws a card with a line chart of a course grade over time, headed by the date, percentage,
 * change and items of the selected point, or of the latest point when nothing is selected. History
 * is first turned into dated points, with an undated entry placed at the end of the timeline. The
 * value range, time span and optional what-if projection are worked out once, so the drag handler
 * and the Canvas map positions the same way. Dragging sets the shared `selected` index, which
 * drives both the header and the highlight, and letting go or cancelling clears it.
 */
package com.galravio.dewey.ui.grades

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import java.util.Date
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

@Composable
fun GradeHistoryChart(history: List<CourseGrade.Point>, cutoff: Double, whatIfPct: Double?) {
    // One plotted point; `undated` marks the point built from a history entry with no day, so the
    // header shows "No due date" for it.
    data class Pt(
        val date: Date,
        val pct: Double,
        val items: List<String>,
        val undated: Boolean = false,
    )

    val pts = remember(history) {
        /**
         * An entry is dropped when `Fmt.wallDate` or its `pct` yields null.
         */
        val dated = history.mapNotNull { point ->
            Fmt.wallDate(point.day)?.let { date ->
                point.pct?.let { pct -> Pt(date, pct, point.items) }
            }
        }.toMutableList()
        /**
         * Only the last undated entry is used, and only if it has a percentage.
         */
        val undatedPoint = history.lastOrNull { it.day == null }
        val undatedPct = undatedPoint?.pct
        if (undatedPoint != null && undatedPct != null) {
            val today = Fmt.startOfDay(Date())
            // The undated point goes at today's start or one day (86,400,000 ms) after the last
            // dated point, whichever is later, so it never falls before the dated series.
            val on = maxOf(today.time, (dated.lastOrNull()?.date ?: today).time + 1 * 86_400_000)
            dated.add(Pt(Date(on), undatedPct, undatedPoint.items, undated = true))
        }
        dated
    }
    // A line needs two points, so with fewer nothing is shown.
    if (pts.size < 2) return
    // Null means no selection; the header and chart then show the latest point.
    val selected = remember { mutableStateOf<Int?>(null) }
    val haptic = LocalHapticFeedback.current
    // Theme colours are copied into locals for use inside the draw block.
    val accent = C.accent
    val good = C.good
    val divider = C.divider
    val tertiary = C.tertiary
    val card = C.card
    val secondary = C.secondary
    val measurer = rememberTextMeasurer()

    // The what-if point sits at least three days after the last point, or at today's start if that
    // is later.
    val whatIfDate = whatIfPct?.let { Date(maxOf(Fmt.startOfDay(Date()).time, pts.last().date.time + 3 * 86_400_000)) }
    val vals = pts.map { it.pct } + listOfNotNull(whatIfPct)
    // The floor is set 2 below the lower of the lowest value and the cutoff, clamped at 0; e.g.
    // lowest 87.4 and cutoff 90 give floor(85.4) = 85.
    val lo = max(0.0, floor(min(vals.min(), cutoff) - 2))
    // The top is at least 100, so a value of 103.2 gives 104.
    val hi = max(100.0, ceil(vals.max()))
    val t0 = pts.first().date.time
    // The what-if date widens the span so the projection stays inside the plot.
    val t1 = max(pts.last().date.time, whatIfDate?.time ?: 0L)

    Card(padding = 16.dp) {
        val i = selected.value ?: pts.lastIndex
        val p = pts[i]
        // Null for the first point, which has nothing to compare against.
        val change = if (i > 0) p.pct - pts[i - 1].pct else null
        // Header: date + what-if on top row; big % on its own row; items always below (minLines keep height fixed)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(text = if (selected.value == null) "Grade over time" else if (p.undated) "No due date" else Fmt.header(p.date),
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = C.secondary,
                    modifier = Modifier.weight(1f))
                if (selected.value == null && whatIfPct != null) {
                    Text("What-if ${Fmt.pct(whatIfPct, 2)}", style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = C.accent)
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(Fmt.pct(p.pct, 2), style = Theme.title, color = C.text)
                // Changes smaller than 0.005 are hidden.
                if (change != null && abs(change) >= 0.005) {
                    Spacer(Modifier.width(8.dp))
                    Text(Fmt.signed(change), style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = if (change < 0) C.late else C.good)
                }
            }
            // `minLines` keeps the header height fixed as the selection moves between points with
            // different item counts.
            Text(p.items.joinToString(", "), style = Theme.footnote, color = C.secondary,
                maxLines = 2, minLines = 2)
        }
        Spacer(Modifier.height(8.dp))

        val chartModifier = Modifier
            .fillMaxWidth().height(170.dp)
            .semantics { contentDescription = "Grade over time: " + pts.joinToString(", ") { "${Fmt.short(it.date)} ${Fmt.pct(it.pct)}" } }
            // Keyed on t1 too: a what-if point widens the time span the finger maps onto.
            .pointerInput(pts, t1) {
                fun choose(x: Float) {
                    // This must match the Canvas: 40dp on the right is kept for the y labels.
                    val plotW = size.width - 40.dp.toPx()
                    // The finger's x maps linearly onto time and is clamped to the plot, so
                    // dragging past either edge selects the first or last point.
                    val t = t0 + ((x / plotW).coerceIn(0f, 1f)) * (t1 - t0)
                    // `minBy` keeps the first of two equally near points.
                    val nearest = pts.indices.minBy { abs(pts[it].date.time - t) }
                    // The haptic tick fires only when the selection actually changes.
                    if (selected.value != nearest) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    selected.value = nearest
                }
                detectDragGestures(
                    onDragStart = { choose(it.x) },
                    onDrag = { change, _ -> choose(change.position.x) },
                    onDragEnd = { selected.value = null },
                    onDragCancel = { selected.value = null },
                )
            }
            .pointerInput(pts) {
                // A plain press and release does not select anything; after release the selection
                // is cleared.
                detectTapGestures(onPress = { tryAwaitRelease(); selected.value = null })
            }

        Canvas(chartModifier) {
            val plotW = size.width - 40.dp.toPx()
            // 18dp at the bottom is kept for the date labels.
            val plotH = size.height - 18.dp.toPx()
            // If all points share one time, everything is drawn at the left edge instead of
            // dividing by zero.
            fun x(t: Long) = if (t1 == t0) 0f else plotW * (t - t0) / (t1 - t0)
            fun y(v: Double) = (plotH * (1 - (v - lo) / (hi - lo))).toFloat()

            // horizontal grid + labels
            for (k in 0..3) {
                // There are four evenly spaced grid lines from lo to hi; e.g. 85 to 100 gives 85,
                // 90, 95 and 100.
                val v = lo + (hi - lo) * k / 3
                val yy = y(v)
                drawLine(divider, Offset(0f, yy), Offset(plotW, yy), 1f)
                val tx = "${Fmt.num(Math.round(v).toDouble())}%"
                drawText(measurer, tx, topLeft = Offset(plotW + 4.dp.toPx(), yy - 8.dp.toPx()),
                    style = Theme.caption.copy(color = tertiary))
            }
            // x labels
            for (k in 0..3) {
                val t = t0 + (t1 - t0) * k / 3
                val lab = Fmt.short(Date(t))
                val xx = x(t)
                // The last date label is moved 36dp to the left so it ends near the right edge,
                // and no label starts left of zero.
                val dx = if (k == 3) xx - 36.dp.toPx() else xx
                drawText(measurer, lab, topLeft = Offset(dx.coerceAtLeast(0f), plotH + 2.dp.toPx()),
                    style = Theme.caption.copy(color = tertiary))
            }
            // cutoff dashed
            drawLine(good.copy(alpha = 0.6f), Offset(0f, y(cutoff)), Offset(plotW, y(cutoff)), 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)))
            // The cutoff label is drawn just above the dashed line.
            drawText(measurer, "A ${Fmt.num(cutoff)}%", topLeft = Offset(2f, y(cutoff) - 16.dp.toPx()),
                style = Theme.caption.copy(color = good, fontWeight = FontWeight.SemiBold))

            // series
            val line = Path(); val pts2 = pts.mapIndexed { k, p -> Offset(x(p.date.time), y(p.pct)) }
            pts2.forEachIndexed { k, pt -> if (k == 0) line.moveTo(pt.x, pt.y) else line.lineTo(pt.x, pt.y) }
            // The fill follows the line, then drops to the plot bottom under the last and first
            // points and closes, giving the shaded area under the series.
            val fill = Path().apply { addPath(line); lineTo(x(pts.last().date.time), plotH); lineTo(x(pts.first().date.time), plotH); close() }
            drawPath(fill, Brush.verticalGradient(listOf(accent.copy(alpha = 0.22f), accent.copy(alpha = 0.02f)), startY = 0f, endY = plotH))
            drawPath(line, accent, style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round))

            // what-if line + point
            if (whatIfPct != null && whatIfDate != null) {
                // The dashed projection starts at the last real point and ends at the what-if
                // point.
                val a = Offset(x(pts.last().date.time), y(pts.last().pct))
                val b = Offset(x(whatIfDate.time), y(whatIfPct))
                drawLine(accent.copy(alpha = 0.7f), a, b, 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f)))
                // A card-coloured disc under a smaller accent disc gives a ringed marker.
                drawCircle(card, 5.dp.toPx(), b); drawCircle(accent, 3.5f.dp.toPx(), b)
            }
            // selection
            val sel = selected.value
            if (sel != null) {
                val sp = pts[sel]
                val sx = x(sp.date.time)
                drawLine(secondary.copy(alpha = 0.5f), Offset(sx, 0f), Offset(sx, plotH), 1.dp.toPx())
                // The selected point gets a vertical guide line and a larger ringed marker at its
                // value.
                drawCircle(card, 7.dp.toPx(), Offset(sx, y(sp.pct))); drawCircle(accent, 4.5f.dp.toPx(), Offset(sx, y(sp.pct)))
            } else {
                // With no selection, the latest point is marked.
                val last = pts2.last(); drawCircle(accent, 4.dp.toPx(), last)
            }
        }
        // A single space keeps this row's height while a drag is in progress.
        Text(if (selected.value == null) "Drag across the graph to see any day." else " ", style = Theme.caption, color = C.tertiary)
    }
}
