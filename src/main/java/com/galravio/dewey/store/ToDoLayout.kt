package com.galravio.dewey.store

/**
 * To-Do page layout preference, persisted under [KEY] as the raw string.
 * Falls back to [WEEK] when nothing (or an unknown value) is stored.
 */
enum class ToDoLayout(val raw: String, val title: String) {
    WEEK("week", "Week"),
    URGENT("urgent", "Urgent first");

    companion object {
        const val KEY = "todoLayout"

        /**
         * Computed on each read rather than stored, so it follows the current preference value.
         */
        val current: ToDoLayout
            get() = entries.firstOrNull { it.raw == Prefs.string(KEY) } ?: WEEK
    }
}
