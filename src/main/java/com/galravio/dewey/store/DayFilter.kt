package com.galravio.dewey.store

import java.util.Date

/** A filter over items: [Late] for overdue items still shown as late, else one
 *  calendar day [Day.k] days from today. Overdue items never match a [Day]. */
sealed class DayFilter {
    data object Late : DayFilter()
    data class Day(val k: Int) : DayFilter()

    fun matches(it: ItemState, now: Date): Boolean {
        val b = TodoLogic.bucket(it.due, now)
        return when (this) {
            // For exams, "studied" stands in for "done" when deciding whether a late item is still
            // shown.
            Late -> b == TodoLogic.Bucket.OVERDUE && !TodoLogic.isOlder(it.due, now) &&
                TodoLogic.showsLate(
                    it.type, it.isQuiz, if (it.isExam) it.studied else it.done,
                    it.turnedIn, it.submitted, it.inSchoology,
                )
            is Day -> {
                // Items with no due date never fall on any day.
                val due = it.due ?: return false
                // An item due on the target day but already overdue belongs to Late, not to a Day.
                if (b == TodoLogic.Bucket.OVERDUE) return false
                // k counts from today's midnight: 0 is today, 1 is tomorrow's date, and a negative
                // k is an earlier date.
                Fmt.sameDay(due, Fmt.addDays(Fmt.startOfDay(now), k))
            }
        }
    }
}
