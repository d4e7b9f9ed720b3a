/*
 * Runs unit checks of AppModel's local rules under Robolectric. It covers merging a fresh To Do
 * pull into stored progress, cycling the check circle, the grade change log, and the widget
 * publish debounce. Most tests use a practice model, so store writes stay in memory.
 */
package com.galravio.dewey

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.AppModel.Companion.isNew
import com.galravio.dewey.AppModel.Companion.logGrades
import com.galravio.dewey.AppModel.GradeLogEntry
import com.galravio.dewey.AppModel.Progress
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.EventItem
import com.galravio.dewey.engine.TodoLists
import com.galravio.dewey.widget.WidgetBridge
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun mergeKeepsLocalProgressAndFlagsItemsNoLongerListed() {
        val m = AppModel.practice(ctx)
        m.store.getOrCreate("1", "Old title").done = true
        m.store.getOrCreate("2", "Gone").done = false
        // Only item 1 is in this pull, so item 2 should be kept but flagged as no longer listed.
        m.merge(TodoLists(upcoming = listOf(EventItem("1", "New title", sectionId = "s1", due = "2030-01-02T23:59:00Z"))))
        val kept = m.item("1")!!
        assertEquals("New title", kept.title)
        // The new title is taken from the pull, while the locally set done flag is kept.
        assertTrue(kept.done && kept.inSchoology)
        assertFalse(m.item("2")!!.inSchoology)
    }

    @Test fun checkCircleCyclesDoneForWorkAndStudiedForTests() {
        val m = AppModel.practice(ctx)
        val hw = m.store.getOrCreate("10", "Worksheet")
        val test = m.store.getOrCreate("11", "Unit 2 Test")
        m.cycleProgress(hw)
        m.cycleProgress(test)
        assertTrue(hw.done)
        // For a test the circle sets studied, not done, yet progress still reports DONE.
        assertTrue(test.studied && !test.done)
        assertEquals(Progress.DONE, m.progress(test))
        m.setTurnedIn(hw, true)
        m.cycleProgress(hw)
        assertEquals(Progress.TODO, m.progress(hw))
        assertFalse(hw.done || hw.turnedIn)
    }

    @Test fun gradeLogReportsOnlyChangesAfterTheFirstPull() {
        val now = Date()
        val log = mutableMapOf<String, GradeLogEntry>()
        val first = listOf(CourseGrade.Item("a", earned = 8.0), CourseGrade.Item("b"))
        // With no previous pull nothing is reported, but every item is still written into the log.
        assertTrue(logGrades(log, null, first, now).isEmpty())
        assertFalse(isNew(log["a"]!!, now))
        val second = listOf(CourseGrade.Item("a", earned = 9.0), CourseGrade.Item("b", earned = 5.0))
        // Both kinds of change are reported: a changed score (a from 8 to 9) and a newly graded
        // item (b from nothing to 5).
        assertEquals(listOf("a", "b"), logGrades(log, first, second, now).map { it.id })
        assertTrue(isNew(log["b"]!!, now))
        // Eight days later the same entry no longer counts as new.
        assertFalse(isNew(log["b"]!!, Date(now.time + 8L * 24 * 3600 * 1000)))
    }

    @Test fun debouncedPublishIsNotCancelledByItsOwnRun() {
        val m = AppModel(ctx)
        WidgetBridge.publish(m)
        // publish must have launched exactly one child job on the model's scope; single fails
        // otherwise.
        val job: Job = m.scope.coroutineContext[Job]!!.children.single()
        // Idling the main looper 500 ms lets the debounce delay run out and the publish body run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(job.isCancelled)
    }
}
