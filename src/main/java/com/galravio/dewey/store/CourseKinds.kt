package com.galravio.dewey.store

import com.galravio.dewey.engine.Course

/** Your own answer on whether a section is a class or a group, kept as two id
 *  sets. [Course.looksLikeClass] is the name's guess; an answer that agrees with
 *  the guess is not stored. */
object CourseKinds {
    const val CLASS_KEY = "courseKindClass"
    const val GROUP_KEY = "courseKindGroup"

    /** Your saved answer for this section: true for a class, false for a group,
     *  or null when none is saved or preferences are not ready. */
    fun choice(sectionId: String): Boolean? {
        // Before preferences load, every section reads as having no saved answer.
        if (!Prefs.ready) return null
        fun owns(key: String) = sectionId in IdSet.parse(Prefs.string(key))
        return when {
            // If an id appears in both sets, the class answer wins.
            owns(CLASS_KEY) -> true
            owns(GROUP_KEY) -> false
            else -> null
        }
    }

    /** @param isClass your answer; an answer that agrees with the guess clears the saved one */
    fun set(c: Course, isClass: Boolean) {
        // The id is first removed from both sets, so a section ends up in at most one.
        val cls = IdSet.parse(Prefs.string(CLASS_KEY)) - c.sectionId
        val grp = IdSet.parse(Prefs.string(GROUP_KEY)) - c.sectionId
        // Only an answer that disagrees with the name's guess is stored. If looksLikeClass is true
        // and the answer is class, the id is just cleared from both.
        val keep = isClass != c.looksLikeClass
        Prefs.set(
            CLASS_KEY,
            (if (keep && isClass) cls + c.sectionId else cls).sorted().joinToString(","),
        )
        Prefs.set(
            GROUP_KEY,
            (if (keep && !isClass) grp + c.sectionId else grp).sorted().joinToString(","),
        )
    }
}
