package com.galravio.dewey.ui.settings

/** A tip kind with its stored raw value. */
enum class TipKind(val raw: String) {
    DONE("done"),
    STUDIED("studied"),
    TURNED_IN("turnedIn");

    companion object {
        /**
         * Unknown or empty raw values fall back to DONE instead of failing.
         */
        fun of(raw: String?): TipKind = entries.firstOrNull { it.raw == raw } ?: DONE
    }
}
