/*
 * Draws the guided tour's current step as a layer over the app, reading all of its state from
 * Coach: the step list and index, the recorded target frames, whether a target is currently seen,
 * and the lost flag. Two effects drive the tour. One waits for the step's completion check and
 * then moves on. The other marks the tour lost when the target stays unseen. Drawing happens in
 * two layers: a Canvas dims the screen around a rounded hole over the target, and a card holds the
 * step's text and buttons, placed relative to that hole. The hole is only correct once
 * onGloballyPositioned has reported the overlay's own window origin, because target frames are
 * shifted by that origin before use.
 */
package com.galravio.dewey.ui.tour

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Draws the running [Coach.step] over the practice week: dims all but its target (none for a
 * [Coach.Step.grip] step), tells the step in a bubble with its button, Skip, or a way back once
 * the step is [Coach.lost], and moves on as soon as the step's check passes.
 */
@Composable
fun CoachOverlay(model: AppModel) {
    // With no running step the overlay emits nothing and starts no effects, so finishing the tour
    // removes it entirely.
    val step = Coach.step ?: return
    val index = Coach.index
    // Rerun for each step: waits until its check reads true, then moves on.
    LaunchedEffect(Coach.steps, index) {
        // A step without a check never advances by itself; only its Next button or Skip moves the
        // tour on.
        val complete = step.complete ?: return@LaunchedEffect
        // snapshotFlow re-runs the check whenever any snapshot state it read changes, and first
        // suspends until a true value arrives. Keying the effect on Coach.steps as well as index
        // restarts the wait if a new step list starts at the same index.
        snapshotFlow { complete(model) }.first { it }
        Coach.move()
    }
    // A target that stays gone for a while means the user wandered off (a list step may just
    // be scrolled away).
    val shown = step.id?.let { Coach.seen(it) } ?: true
    // Because shown is a key, the target reappearing restarts this effect, which then returns at
    // once; that cancels the pending delay so lost is never set. Only a step that has a tab and is
    // not a scroll step can become lost.
    LaunchedEffect(index, shown) {
        if (shown || step.scroll || step.tab == null) return@LaunchedEffect
        delay(2500); Coach.lost = true
    }
    // This is the overlay's window position, updated on every layout. The frames are shifted by it
    // into the overlay's own coordinates. For example, a frame at window y 300 with the overlay at
    // y 80 lands at local 220, and inflate(6f) then puts its top at 214.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // This is null when the step has no id, its target is not shown, or no frame was recorded for
    // it. A null frame means a full dim and a centred bubble.
    val frame = step.id?.takeIf { shown }?.let { Coach.frames[it] }?.translate(-origin)?.inflate(6f)
    val scrim = Color.Black.copy(alpha = 0.45f)
    val ring = C.accent
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInWindow() }) {
        if (!step.grip) Canvas(Modifier.fillMaxSize()) {
            if (frame == null) drawRect(scrim) else {
                val hole = RoundRect(frame, CornerRadius(12.dp.toPx()))
                // ClipOp.Difference paints the dim everywhere except inside the rounded hole, so
                // the target stays undimmed and can still be seen.
                clipPath(Path().apply { addRoundRect(hole) }, ClipOp.Difference) { drawRect(scrim) }
                // The accent outline is drawn only for TAP hints, using the hole's own corner
                // radius so the ring follows the cut-out.
                if (step.hint == Coach.Hint.TAP) drawRoundRect(ring, frame.topLeft, frame.size, hole.topLeftCornerRadius, style = Stroke(2.dp.toPx()))
            }
        }
        // The bubble sits below a target in the top half, above one lower down, mid-screen without one.
        val d = LocalDensity.current
        // Everything here is measured in pixels. For example, with maxHeight 2000 and a frame
        // centre at y 600, the target is in the top half, so the bubble is pushed down to the
        // frame's bottom plus 8 dp. A lower target is instead lifted by the distance from the
        // frame's top to the bottom edge.
        val at = when {
            frame == null -> Modifier.align(Alignment.Center)
            frame.center.y < constraints.maxHeight / 2 -> Modifier.align(Alignment.TopCenter).padding(top = with(d) { frame.bottom.toDp() } + 8.dp)
            else -> Modifier.align(Alignment.BottomCenter).padding(bottom = with(d) { (constraints.maxHeight - frame.top).toDp() } + 8.dp)
        }
        Column(
            at.padding(horizontal = Theme.Space.l).fillMaxWidth()
                .clip(RoundedCornerShape(Theme.Radius.card)).background(C.card).padding(Theme.Space.l),
        ) {
            Text(step.text, style = Theme.subhead, color = C.text)
            Row(Modifier.fillMaxWidth().padding(top = Theme.Space.s), verticalAlignment = Alignment.CenterVertically) {
                // Skip is offered on every step and ends the whole tour rather than only the
                // current step.
                TextButton(onClick = Coach::finish) { Text("Skip", color = C.secondary) }
                Spacer(Modifier.weight(1f))
                // Once lost, the recover button replaces the step's own button. A step whose next
                // is null and that is not lost shows nothing on the right of the row.
                if (Coach.lost) PillButton("Back to the tour", filled = true, onClick = Coach::recover)
                else step.next?.let { PillButton(it, filled = true, onClick = Coach::next) }
            }
        }
    }
}
