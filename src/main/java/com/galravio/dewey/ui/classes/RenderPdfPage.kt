package com.galravio.dewey.ui.classes

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer

fun renderPdfPage(renderer: PdfRenderer, index: Int): Bitmap =
    // Serialize access to the shared renderer across parallel page loads
    synchronized(renderer) {
        // use closes the page even when rendering throws.
        renderer.openPage(index).use { page ->
            val targetW = 1400
            // Height keeps the page's aspect ratio, so a 612x792 page gives 1400x1811 (truncated).
            val targetH = (targetW * page.height.toFloat() / page.width).toInt()
            val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
            // Fill with white before rendering the page onto it
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }
    }
