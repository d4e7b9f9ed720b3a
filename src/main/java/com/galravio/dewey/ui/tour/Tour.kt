package com.galravio.dewey.ui.tour

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** How the app introduces itself; [mode] is null when no introduction is showing. */
object Tour {
    enum class Mode { TOUR, CARDS }

    var mode by mutableStateOf<Mode?>(null)

    /**
     * Key recording that the introduction was shown.
     */
    const val SHOWN_KEY = "tourShown"
}
