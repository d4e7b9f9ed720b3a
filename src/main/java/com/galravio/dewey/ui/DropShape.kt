/*
 * Builds a raindrop outline from the given size and returns it to Compose as a generic outline;
 * path() also exposes the same shape for drawing.
 */
package com.galravio.dewey.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * The raindrop shape. Pointed top at (w/2, 0); cubic sides curving down into
 * a semicircular bottom of radius r = min(w/2, h·0.38).
 */
object DropShape : Shape {
    fun path(size: Size): Path {
        val w = size.width
        val h = size.height
        // Half the width caps the radius; for a 100×200 size, r = min(50, 76) = 50, so cy = 150.
        val r = minOf(w / 2f, h * 0.38f)
        val cx = w / 2f
        val cy = h - r
        return Path().apply {
            moveTo(cx, 0f)
            cubicTo(cx + r * 0.35f, cy * 0.35f, cx + r, cy - r * 0.75f, cx + r, cy)
            // With y pointing down, sweeping 0° to 180° runs under the centre, from the right side
            // point to the left.
            arcTo(Rect(cx - r, cy - r, cx + r, cy + r), 0f, 180f, false)
            cubicTo(cx - r, cy - r * 0.75f, cx - r * 0.35f, cy * 0.35f, cx, 0f)
            close()
        }
    }

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density) =
        Outline.Generic(path(size))
}
