package com.galravio.dewey.ui.classes

/** Visual urgency tiers for the due stamp. */
enum class Due(val label: String, val spoken: String) {
    LATE("LATE", "work late"),
    TODAY("TODAY", "work due today"),
    /**
     * The on-screen label is abbreviated; spoken keeps the full wording.
     */
    TOMORROW("TMRW", "work due tomorrow"),
}
