/*
 * Two planning kinds, each with a stored raw string and a display label. of maps a raw string back
 * to its type, so the raw values must stay as they are for saved data to keep reading. A test
 * shows as "Test" while its raw value stays "exam".
 */
package com.galravio.dewey.store

/** What an item is for planning: homework, or a test to study for. [raw] is the stored and neo-plan value. */
enum class ItemType(val raw: String, val label: String) {
    ASSIGNMENT("assignment", "Assignment"),
    EXAM("exam", "Test");

    companion object {
        /** The type stored as [raw], or null for null or an unknown value. */
        fun of(raw: String?): ItemType? = entries.firstOrNull { it.raw == raw }
    }
}
