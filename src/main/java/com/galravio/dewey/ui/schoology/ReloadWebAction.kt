package com.galravio.dewey.ui.schoology

import com.galravio.dewey.web.WebController

/** Reloads the current page. */
private class ReloadWebAction(private val web: WebController) : () -> Unit {
    /** Runs the webpage reload. */
    override fun invoke() {
        // Acts on whatever page the controller currently shows; no URL is kept.
        web.reload()
    }
}
