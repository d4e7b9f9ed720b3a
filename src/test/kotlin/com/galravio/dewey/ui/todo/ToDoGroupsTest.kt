/*
 * Checks the two to-do groupings on a practice AppModel. The urgent layout buckets open items by
 * due date and puts finished work in Done. The week layout groups by course in the model's course
 * order, with unknown sections in Other. It also checks the more-than-sixty-days-late rule. Items
 * are built against a fixed noon today, so whole-day offsets land well inside each day.
 */
package com.galravio.dewey.ui.todo

import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.TodoLogic
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToDoGroupsTest {
    /**
     * Items are created in this model's store.
     */
    private val m = AppModel.practice(ApplicationProvider.getApplicationContext())
    /**
     * Noon today; hour offsets move a due time within the day.
     */
    private val now = Fmt.atHour(Date(), 12)
    private fun item(id: String, days: Int, section: String? = null, hours: Int = 0) =
        m.store.getOrCreate(id, "Item $id").apply {
            // Days are added to noon and then hours: item 4 at 7 days less 12 hours lands at the
            // start of day 7.
            due = Date(Fmt.addDays(now, days).time + hours * 3_600_000L); sectionId = section
        }

    @Test fun urgentLayoutBucketsOpenItemsAndPutsFinishedOnesInDone() {
        val late = item("1", -1); val today = item("2", 0, hours = 2); val week = item("3", 6)
        val later = item("4", 7, hours = -12); val done = item("5", -1).apply { done = true }
        // Item 3 at 6 days falls in Next 7 days and item 4 at the start of day 7 in Later. The
        // late item marked done goes to Done, not Late.
        val groups = urgentGroups(m, listOf(later, done, week, today, late), now)
        assertEquals(listOf("Late", "Today", "Next 7 days", "Later", "Done"), groups.map { it.title })
        assertEquals(listOf("1", "2", "3", "4", "5"), groups.flatMap { g -> g.items.map { it.schoologyId } })
    }

    @Test fun weekLayoutFollowsCourseOrderOpenFirstWithUnknownSectionsInOther() {
        // Course order is Biology and then Algebra, and Biology's title drops the part after the
        // dash.
        m.courses = listOf(Course("b", "Biology - 2041"), Course("a", "Algebra"))
        val a1 = item("1", 1, "a"); val b1 = item("2", 3, "b").apply { done = true }; val b2 = item("3", 5, "b")
        val x = item("4", 2, "zz"); val none = item("5", 2)
        val groups = grouped(m, listOf(a1, b1, b2, x, none))
        assertEquals(listOf("Biology", "Algebra", "Other"), groups.map { it.title })
        // Within Biology the open item 3 comes before the done item 2, even though item 2 is due
        // earlier.
        assertEquals(listOf("3", "2"), groups[0].items.map { it.schoologyId })
        // The unknown section zz and a null section both fall into Other.
        assertEquals(setOf("4", "5"), groups[2].items.map { it.schoologyId }.toSet())
    }

    @Test fun olderMeansMoreThanSixtyDaysLate() {
        // Exactly 60 days late is not older; 61 is.
        assertFalse(TodoLogic.isOlder(Fmt.addDays(now, -60), now))
        assertTrue(TodoLogic.isOlder(Fmt.addDays(now, -61), now))
    }
}
