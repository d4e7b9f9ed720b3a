package com.galravio.dewey.store

import java.util.Date
import kotlin.math.max

/**
 * Pure item bucketing / visibility / type inference — no Android deps.
 */
object TodoLogic {

    /** Auto-classify an assignment/quiz as EXAM when it's a quiz flag or the title/category looks assessment-like. */
    fun guessType(title: String, category: String?, isQuiz: Boolean): ItemType {
        if (isQuiz) return ItemType.EXAM
        if (category != null && categoryTest.containsMatchIn(category)) return ItemType.EXAM
        if (titleTest.containsMatchIn(title)) return ItemType.EXAM
        return ItemType.ASSIGNMENT
    }

    // The per-item fields isVisible() reads from the merged ItemState record.
    data class Snapshot(
        val inSchoology: Boolean,
        val done: Boolean,
        val turnedIn: Boolean,
        val submitted: Boolean,
        val graded: Boolean,
        val dismissed: Boolean,
    )

    /**
     * Visibility predicate.
     *  - hidden once graded or dismissed;
     *  - in Schoology: always shown otherwise;
     *  - not in Schoology: shown while !(done || turnedIn || submitted)
     */
    fun isVisible(s: Snapshot): Boolean =
        !(s.dismissed || s.graded) && (s.inSchoology || !(s.done || s.turnedIn || s.submitted))

    fun isVisible(it: ItemState): Boolean =
        isVisible(Snapshot(it.inSchoology, it.done, it.turnedIn, it.submitted, it.graded, it.dismissed))

    /**
     * "late" flag.
     *   - never late once submitted or turned in, or when not in Schoology
     *   - assignment: late while not done
     *   - exam: late only if it is a quiz that is not done
     */
    fun showsLate(
        type: ItemType,
        isQuiz: Boolean,
        done: Boolean,
        turnedIn: Boolean,
        submitted: Boolean,
        inSchoology: Boolean = true,
    ): Boolean {
        if (submitted || turnedIn || !inSchoology) return false
        /**
         * An exam that is not a quiz is never late.
         */
        return if (type == ItemType.EXAM) isQuiz && !done else !done
    }

    /** Days late, or null if not late. Clamped to 0. */
    fun daysLate(due: Date?, now: Date = Date()): Int? {
        // A due time equal to now is not late; a null due date is never late.
        if (due == null || !due.before(now)) return null
        // Clamped so a negative result from Fmt.daysBetween reports as 0.
        return max(0, Fmt.daysBetween(due, now))
    }

    const val OLDER_DAYS = 60

    /** A late item counts as "older" once more than OLDER_DAYS have passed. */
    fun isOlder(due: Date?, now: Date = Date()): Boolean = (daysLate(due, now) ?: 0) > OLDER_DAYS

    enum class Bucket { OVERDUE, TODAY, WEEK, LATER }

    fun bucket(due: Date?, now: Date = Date()): Bucket {
        if (due == null) return Bucket.LATER
        // Checked before sameDay, so an earlier time today counts as OVERDUE, not TODAY.
        if (due.before(now)) return Bucket.OVERDUE
        if (Fmt.sameDay(due, now)) return Bucket.TODAY
        // The window ends at midnight seven days after today's start. For example, at Monday
        // 15:00, anything due before next Monday 00:00 is WEEK.
        return if (due.before(Fmt.addDays(Fmt.startOfDay(now), 7))) Bucket.WEEK else Bucket.LATER
    }

    // Compiled once.
    private val categoryTest = Regex("(?i)\\b(test|quiz|exam|summative|assessment)")
    /**
     * Unlike categoryTest, this one also requires a word end. A title containing "testing" stays
     * ASSIGNMENT, while a category "Tests" still matches.
     */
    private val titleTest = Regex("(?i)\\b(exam|quiz|interro|test|midterm|final exam)\\b")
}
