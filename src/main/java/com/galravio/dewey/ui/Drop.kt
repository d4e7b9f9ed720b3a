/*
 * Compose drawing for the drop motif. It holds a reduce-motion check, a modifier that plays a
 * one-shot double ring when a flag turns on, a done-of-total ring gauge with a centred drop and
 * text, and a static set of rings around a drop. Drop outlines come from DropShape.path sized to a
 * box and translated so they sit centred. Theme colours are read in composition, before the Canvas
 * and draw blocks that use them.
 */
package com.galravio.dewey.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C as c
import kotlin.math.max
import kotlin.math.min

/**
 * True only when the system animator duration scale is exactly 0; a slowed or sped-up scale still
 * counts as motion on.
 */
@Composable
fun reduceMotion(): Boolean {
    val ctx = LocalContext.current
    // Read once and remembered with no key, so a settings change applies only after this leaves
    // and re-enters composition. An unset value counts as 1 (motion on).
    return remember {
        Settings.Global.getFloat(
            ctx.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f
    }
}

/** One-shot expanding-ring ripple played when [isOn] becomes true,
 *  skipped when system animations are turned off. */
@Suppress("FunctionName")
fun Modifier.doneRipple(isOn: Boolean, color: Color): Modifier = composed {
    // Starts settled at 1, so nothing draws until a burst snaps it to 0.
    val t = remember { Animatable(1f) }   // 1 = settled, 0 = full burst
    // Kept in a plain array so the previous value survives recomposition without causing another
    // one; on first composition it equals isOn, so starting already on plays no ripple.
    val prev = remember { booleanArrayOf(isOn) }
    // Read in composition, so the effect uses the setting as it was when isOn changed.
    val reduce = reduceMotion()
    // Keyed on isOn: a change cancels any running burst and starts the effect again.
    LaunchedEffect(isOn) {
        val was = prev[0]; prev[0] = isOn
        // Only an off-to-on change plays the burst; turning off, or any change while animations
        // are off, leaves t at 1.
        if (isOn && !was && !reduce) {
            // snapTo restarts from the full burst even if an earlier burst was only part way
            // through.
            t.snapTo(0f)
            t.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
        }
    }
    drawBehind {
        val p = t.value
        // When settled, nothing is drawn, so at rest the modifier costs only this check.
        if (p >= 1f) return@drawBehind
        // Ring radii scale from half the element's shorter side.
        val maxR = size.minDimension / 2f
        // Two offset rings for a ripple/water feel; alpha fades as it expands.
        fun ring(scale: Float, alpha: Float, strokePx: Float) {
            if (alpha <= 0f) return
            drawCircle(
                color = color.copy(alpha = alpha),
                radius = maxR * scale,
                style = Stroke(width = strokePx.dp.toPx()),
            )
        }
        // At p = 0 the ring sits at maxR with alpha 0.55 and a 2 dp stroke; at p = 0.5 it is at
        // 1.575 maxR with alpha 0.275 and a 1.5 dp stroke.
        ring(scale = 1f + 1.15f * p, alpha = (1f - p) * 0.55f, strokePx = 2.0f - p)
        // The second ring starts late: it is 0 until p reaches 0.22 and 1 at p = 1, so p = 0.61
        // gives p2 = 0.5.
        val p2 = max(0f, (p - 0.22f) / 0.78f)
        // Grows to 1.7 maxR while its stroke thins from 1.6 to 0.8 dp; at p2 = 1 its alpha is 0
        // and ring returns without drawing.
        ring(scale = 1f + 0.7f * p2, alpha = (1f - p2) * 0.4f, strokePx = 1.6f - 0.8f * p2)
    }
}

/**
 * Progress ring: up to four concentric rings fill in proportion to
 * done/total, with a Drop mark at the center and a numeric readout.
 */
@Composable
fun RippleProgress(done: Int, total: Int, size: Dp = 40.dp) {
    // At most four rings; a total of 0 or less draws none.
    val rings = min(total, 4)
    // Truncates, so a ring lights only once its whole share is done: 3 of 10 with 4 rings gives
    // 1.2, so 1 ring.
    val filled = if (done >= total) rings else (done.toDouble() / max(total, 1) * rings).toInt()
    // Read here in composition, because the Canvas draw block cannot read composition locals.
    val accent = c.accent
    val divider = c.divider
    // Accessibility reads the whole row as one phrase, for example "3 of 10 done today", in place
    // of the ring and the two texts.
    Row(
        modifier = Modifier.clearAndSetSemantics { contentDescription = "$done of $total done today" },
        horizontalArrangement = Arrangement.spacedBy(Theme.Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(size)) {
                val strokePx = 2.5.dp.toPx()
                for (i in 0 until rings) {
                    // Diameters run from 0.42 + 0.58/rings of the width up to the full width; with
                    // 4 rings that is 0.565, 0.71, 0.855 and 1.0.
                    val d = this.size.width * ((i + 1) * 0.58f / max(rings, 1) + 0.42f)
                    // Rings light from the innermost outward.
                    val active = i < filled
                    // Subtracting the stroke keeps each stroke inside its diameter, so the
                    // outermost ring's stroke ends at the canvas edge.
                    drawCircle(
                        color = if (active) accent else divider,
                        radius = (d - strokePx) / 2f,
                        style = Stroke(width = strokePx),
                    )
                }
                // Drop mark at the center; full accent once everything is done.
                val dw = this.size.width * 0.20f
                // The drop's box is 0.20 by 0.26 of the width, centred; at 40 dp that is 8 by 10.4
                // dp.
                val dh = this.size.width * 0.26f
                val ox = this.size.width / 2f - dw / 2f
                val oy = this.size.height / 2f - dh / 2f
                translate(ox, oy) {
                    drawPath(path = DropShape.path(Size(dw, dh)), color = if (done >= total) accent else accent.copy(alpha = 0.75f))
                }
            }
        }
        Column {
            Text("$done of $total", style = Theme.footnote.copy(fontWeight = FontWeight.Bold), color = c.text, maxLines = 1)
            Text("done today", style = Theme.footnote, color = c.secondary, maxLines = 1)
        }
    }
}

/** Decorative droplet with four concentric accent ripples. */
@Composable
fun DropRipples(modifier: Modifier = Modifier) {
    val accent = c.accent
    Canvas(modifier.size(170.dp)) {
        for (i in 0 until 4) {
            // Diameters are 60, 94, 128 and 162 dp, so the outer ring and its 2.5 dp stroke fit
            // inside the 170 dp canvas.
            val d = (60 + i * 34).dp.toPx()
            // Inner rings are strongest: alpha 0.79 at i = 0 down to 0.25 at i = 3.
            val alpha = 0.25f + (3 - i) * 0.18f
            drawCircle(
                color = accent.copy(alpha = alpha),
                radius = d / 2f,
                style = Stroke(width = 2.5f.dp.toPx()),
            )
        }
        val dw = 30.dp.toPx()
        val dh = 40.dp.toPx()
        // Centres the 30 by 40 dp drop on the canvas.
        translate(center.x - dw / 2f, center.y - dh / 2f) {
            drawPath(path = DropShape.path(Size(dw, dh)), color = accent)
        }
    }
}
