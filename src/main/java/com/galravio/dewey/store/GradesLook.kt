/*
 * Grades-tab settings kept in Prefs. The hidden classes are a comma list of section ids, read and
 * flipped through IdSet, and the report-card row is a boolean that defaults to on. abbreviation
 * builds the short labels for the report-card cells.
 */
package com.galravio.dewey.store

/** Grades-tab choices: classes hidden from the tab, and the report-card row. */
object GradesLook {
    /**
     * These strings are the Prefs keys; values already saved stay under these exact names.
     */
    const val HIDDEN_KEY = "gradesHidden"
    const val REPORT_CARD_KEY = "gradesReportCard"

    fun hidden(): Set<String> = IdSet.parse(Prefs.string(HIDDEN_KEY))

    /** Hides a shown class, or shows a hidden one. */
    fun toggle(sectionId: String) = Prefs.set(HIDDEN_KEY, IdSet.toggle(Prefs.string(HIDDEN_KEY), sectionId))

    /** Whether the Grades tab leads with the report-card row of letters; on by default. */
    var reportCard: Boolean
        get() = Prefs.bool(REPORT_CARD_KEY, true)
        set(v) = Prefs.set(REPORT_CARD_KEY, v)

    /** A class's label in a report-card cell: its first word past a level tag, cut to four
     *  letters ("AP Biology" gives "Biol", "Chemistry H" gives "Chem"). */
    fun abbreviation(shortTitle: String): String {
        // Splits on runs of whitespace and drops the empty pieces that leading or trailing spaces
        // leave.
        val words = shortTitle.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // The tag check ignores case. A title made only of tags, such as "AP H", falls back to its
        // first word, giving "AP". An empty title gives "".
        val word = words.firstOrNull { it.uppercase() !in setOf("AP", "IB", "H", "HONORS") } ?: words.firstOrNull()
        return word.orEmpty().take(4)
    }
}
