package com.galravio.dewey.ui.classes

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.runtime.DisposableEffectResult

class PdfHolderDisposable(
    private val holder: Pair<ParcelFileDescriptor, PdfRenderer>?
) : DisposableEffectResult {
    /**
     * Closes the renderer before its file descriptor; a null holder does nothing.
     */
    override fun dispose() {
        holder?.second?.close()
        holder?.first?.close()
    }
}
