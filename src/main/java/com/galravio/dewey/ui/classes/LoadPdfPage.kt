package com.galravio.dewey.ui.classes

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Bitmap?>.loadPdfPage(renderer: PdfRenderer, index: Int) {
    // Rendering runs on IO; the state stays unchanged until the bitmap is ready.
    value = withContext(Dispatchers.IO) {
        renderPdfPage(renderer, index)
    }
}
