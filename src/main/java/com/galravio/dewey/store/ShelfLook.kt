/*
 * The Classes-tab shelf choice: section ids taken off the shelf, kept in Prefs as a comma list
 * that IdSet reads and flips.
 */
package com.galravio.dewey.store

/** Classes-tab choice: classes taken off the shelf. */
object ShelfLook {
    const val OFF_KEY = "offShelf"

    fun off(): Set<String> = IdSet.parse(Prefs.string(OFF_KEY))

    /** Takes a class off the shelf, or puts it back. */
    fun toggle(sectionId: String) = Prefs.set(OFF_KEY, IdSet.toggle(Prefs.string(OFF_KEY), sectionId))
}
