package com.galravio.dewey.engine

import com.galravio.dewey.store.CourseKinds
import kotlinx.serialization.Serializable

/** A course section. */
@Serializable
data class Course(val sectionId: String, val title: String, val sectionTitle: String = "") {
    /** Section title as a period label: "01 (PER 1-2)" -> "P1". */
    val periodLabel: String
        get() {
            // Only a single digit matches, so "Period 10" fails and the raw section title is
            // returned.
            val m = Regex("(?i)\\b(?:p(?:er(?:iod)?)?\\.?\\s*)(\\d)\\b").find(sectionTitle)
            return m?.let { "P${it.groupValues[1]}" } ?: sectionTitle
        }

    val shortTitle: String get() = short(title)

    /** The stored choice for this section if there is one, otherwise the title heuristic. */
    val isClass: Boolean get() = CourseKinds.choice(sectionId) ?: looksLikeClass

    /** Heuristic guess from the title format. */
    val looksLikeClass: Boolean
        get() = Regex("^.+ - \\d{3,5}:").containsMatchIn("$title: $sectionTitle") ||
            Regex("- \\d{3,5}$").containsMatchIn(title)

    companion object {
        fun short(title: String): String {
            // Cuts from a dash and 3-6 digits onward: "Biology - 2041: A" -> "Biology". An empty
            // result keeps the full title.
            val trimmed = title.replace(Regex("\\s*-\\s*\\d{3,6}\\b.*$"), "")
            return trimmed.ifEmpty { title }
        }
    }
}
