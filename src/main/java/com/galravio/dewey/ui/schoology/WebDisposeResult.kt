package com.galravio.dewey.ui.schoology

import androidx.compose.runtime.DisposableEffectResult

import com.galravio.dewey.web.WebController

/** Destroys the web controller when leaving the screen composition. */
class WebDisposeResult(private val web: WebController) : DisposableEffectResult {
    /** Destroys the web controller. */
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change.
        web.destroy()
    }
}
