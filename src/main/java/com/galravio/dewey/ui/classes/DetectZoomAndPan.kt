package com.galravio.dewey.ui.classes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.detectZoomAndPan(
    scale: MutableFloatState,
    dx: MutableFloatState,
    dy: MutableFloatState
) {
    // Starts even if the down event was already consumed.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // One-pointer events pass through; the loop runs until every pointer lifts.
        if (event.changes.size >= 2) {
            // Pinch zoom + pan with 2+ fingers
            val zoomChange = event.calculateZoom()
            // Kept within 1x–5x, so 4x times 1.5 gives 5x.
            scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
            val pan = event.calculatePan()
            // Unzoomed content is never left shifted.
            if (scale.floatValue == 1f) {
                dx.floatValue = 0f
                dy.floatValue = 0f
            } else {
                dx.floatValue += pan.x
                dy.floatValue += pan.y
            }
            // Consume the changes so multi-finger gestures aren't handled elsewhere
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
