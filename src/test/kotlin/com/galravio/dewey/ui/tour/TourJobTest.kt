/*
 * Drives the first-launch tour through MainActivity on a fixed window size, tapping where the
 * coach reports each tagged part, as a user would. settle moves the Compose clock on before every
 * check. On timeout it supplies a message with the coach step and the whole semantics tree.
 * startPractice waits for real To Do items, then enters the practice week. realState snapshots
 * those items so that each walk can prove the practice left them unchanged.
 */
package com.galravio.dewey.ui.tour

import androidx.compose.ui.test.click
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.galravio.dewey.AppModel
import com.galravio.dewey.MainActivity
import com.galravio.dewey.engine.Practice
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Coach frames, and which rows fit on screen, depend on the window, so every run uses this size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TourJobTest {
    private val app = createAndroidComposeRule<MainActivity>()
    // Statics outlive a test: no tour or practice week left over from another one.
    private val fresh = object : ExternalResource() { override fun before() { Tour.mode = null; if (Practice.active) Practice.end() } }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(fresh).around(app)

    /**
     * Each round moves the Compose clock on 100 ms and then waits for idle, so animated coach
     * moves reach their end between checks.
     */
    private fun settle(until: () -> Boolean) = StandIns.until(30_000,
        { "timed out at step ${Coach.index}: ${Coach.step?.text}" + app.onAllNodes(isRoot()).printToString(99) },
        { app.mainClock.advanceTimeBy(100); app.waitForIdle() }, until)
    private fun text(t: String) = settle { app.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(t: String) { text(t); app.onNodeWithText(t).performClick() }

    /** Taps where the coach says the part tagged [key] is, as a user would. */
    private fun touch(key: String, long: Boolean = false) {
        settle { Coach.seen(key) }
        val root = app.onAllNodes(isRoot())[0]
        // Frames are in window coordinates, but the touch needs coordinates relative to the root.
        // For example, a centre at (200, 500) with the root at (0, 24) is touched at (200, 476).
        val at = Coach.frames.getValue(key).center - root.fetchSemanticsNode().boundsInWindow.topLeft
        root.performTouchInput { if (long) longClick(at) else click(at) }
    }
    private fun step(n: Int) = settle { Coach.running && Coach.index == n }

    private fun realState(m: AppModel) = m.store.all().map { listOf(it.schoologyId, it.done, it.turnedIn, it.studied, it.statusState) }

    private fun startPractice(): AppModel {
        val real = AppModel.get(app.activity)
        text("Welcome to Dewey")
        // Runs a refresh and waits for it, so there are real items whose state the practice week
        // must leave alone.
        StandIns.await { real.refreshTodo() }
        assertTrue(real.todoItems().isNotEmpty())
        tap("Start practice")
        step(0); text("Lab 2.2 Cell Size and Diffusion")
        return real
    }

    @Test fun firstLaunchPracticeWeekWalksEveryCoachStepAndFinishesOnTheRealApp() {
        val real = startPractice()
        val before = realState(real)
        tap("Let's go")
        step(1); touch("todo.check.9206")
        step(2); touch("todo.action.9206")
        step(3); touch("dropbox.submit")
        step(4); touch("dropbox.done")
        step(5); tap("Next")
        step(6); touch("todo.action.9502")
        step(7); touch("todo.check.9503")
        step(8); tap("Next")
        step(9); touch("tab.1")
        step(10); touch("grades.class.${Practice.chem}")
        step(11); touch("grades.whatif")
        // Tapping the score focuses its field, so the typed 20 goes to the focused node.
        step(12); touch("grades.score.9504"); app.onNode(isFocused()).performTextInput("20")
        step(13); tap("Next")
        step(14); touch("tab.3")
        step(15); touch("shelf.book.${Practice.english}", long = true); tap("Take off the shelf")
        step(16); tap("Next")
        step(17); touch("gear.classes")
        step(18); app.onNodeWithContentDescription("Back").performClick()
        step(19); tap("Next")
        step(20); tap("Next")
        step(21); tap("Finish")
        // Finish is followed by a neo-plan question, which Done closes before the tour mode
        // clears.
        text("Using neo-plan?"); tap("Done")
        settle { Tour.mode == null }
        assertFalse(Practice.active)
        assertTrue(Prefs.bool(Tour.SHOWN_KEY))
        assertEquals(before, realState(real))
        assertTrue(real.courses.none { c -> Practice.courses.any { it.id == c.sectionId } })
    }

    @Test fun wanderingOffRecoversAndSkippingReturnsToTheUntouchedRealApp() {
        val real = startPractice()
        val before = realState(real)
        tap("Let's go")
        step(1); touch("tab.1") // the Bio lab's circle leaves the screen: the coach offers the way back
        // The coach's way back returns to step 1, where the circle is then touched as normal.
        tap("Back to the tour"); touch("todo.check.9206")
        // Skipping at step 2 ends the practice week early and still reaches the neo-plan question.
        step(2); tap("Skip")
        text("Using neo-plan?"); tap("Done")
        settle { Tour.mode == null }
        assertNull(Coach.step); assertFalse(Practice.active)
        assertEquals(before, realState(real))
    }

    @Test fun helpShowsTheFeatureCards() {
        // Skips the tour from its first screen without starting the practice week.
        tap("Skip")
        settle { app.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithContentDescription("Settings")[0].performClick() // the To Do page, over Settings
        text("LAYOUT"); app.onNodeWithContentDescription("Back").performClick()
        tap("Help"); tap("Feature cards")
        // There are five cards: four taps on Next reach the last one, which shows Settings and
        // Done.
        text("1 of 5"); repeat(4) { tap("Next") }
        text("Settings"); tap("Done")
        settle { Tour.mode == null }; text("Replay the tour")
    }
}
