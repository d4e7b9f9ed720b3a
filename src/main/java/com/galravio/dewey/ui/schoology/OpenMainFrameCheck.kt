package com.galravio.dewey.ui.schoology

import androidx.compose.runtime.MutableState

import com.galravio.dewey.web.WebController

/** Opens the main frame and records whether it is missing. */
private suspend fun checkMainFrame(web: WebController, frameMissing: MutableState<Boolean>) {
    // A false result from openMainFrame marks the frame as missing.
    frameMissing.value = !web.openMainFrame()
}
