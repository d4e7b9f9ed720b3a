package com.galravio.dewey.store

import java.util.Date
import kotlinx.serialization.Serializable

/**
 * Stored state of a single Schoology item. The Date/ItemType accessors below are
 * derived from the serialized fields and have no backing fields of their own.
 */
@Serializable
class ItemState(
    val schoologyId: String,
    var title: String,
    var sectionId: String? = null,
    var courseName: String? = null,
    var dueAt: Long? = null, // epoch millis (mutable Date via `due`)
    var url: String? = null,
    // user flags
    var done: Boolean = false,
    var studied: Boolean = false,
    var turnedIn: Boolean = false,
    var typeOverride: String? = null, // ItemType.raw, or null = heuristic
    var dismissed: Boolean = false,
    var inSchoology: Boolean = true,
    // status
    var graded: Boolean = false,
    var statusState: String? = null, // e.g. submitted | not_submitted
    var statusLate: Boolean? = null,
    var statusCheckedAt: Long? = null,
    var categoryHint: String? = null,
    var labUrl: String? = null,
    var external: Boolean = false,
    var neoPlanId: String? = null,
    // bookkeeping
    var firstSeen: Long = System.currentTimeMillis(),
    var lastSeen: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Each read builds a new Date, so mutating the returned object leaves dueAt unchanged; assign
     * it back to persist.
     */
    var due: Date?
        get() = dueAt?.let { Date(it) }
        set(v) { dueAt = v?.time }

    /**
     * A null url counts as not a quiz.
     */
    val isQuiz get() = (url ?: "").contains("/assessment")

    /**
     * False for null or unknown states too; check hasDropbox first.
     */
    val submitted get() = statusState == "submitted"

    /** statusState is informative *only* when it read a real dropbox. */
    val hasDropbox get() = statusState == "submitted" || statusState == "not_submitted"

    /**
     * A recognized typeOverride wins; otherwise the type is guessed from title, categoryHint and
     * isQuiz. Assigning stores the raw value, pinning the type.
     */
    var type: ItemType
        get() = ItemType.of(typeOverride) ?: TodoLogic.guessType(title, categoryHint, isQuiz)
        set(v) { typeOverride = v.raw }

    val isExam get() = type == ItemType.EXAM

    /**
     * The setters above never call this.
     */
    fun touch() { updatedAt = System.currentTimeMillis() }
}
