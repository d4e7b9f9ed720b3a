package com.galravio.dewey.ui.classes

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Ribbon outline with a V notch cut up into the middle of its bottom edge; notch is scaled by density. */
internal class RibbonShape(val notch: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // notch is in dp. For example, notch 8 at density 2.5 gives a 20 px deep notch.
        val depth = notch * density.density
        val p = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width, size.height)
            // Notch apex, horizontally centred and depth pixels above the bottom edge.
            lineTo(size.width / 2, size.height - depth)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(p)
    }
}
