/*
 * Drives the Inbox from the app's start. It covers the merged list of messages, notices and class
 * posts with NEW markers, paging with Load older and what a pull does to those extra pages. It
 * also covers opening a thread, which marks it seen, and a failed load with retry. The @Before
 * opens the tab and waits for a known first-page message, so every test starts on a loaded list.
 * Nodes are counted by substring, so a test can check that text appeared, that it is absent, or
 * that it shows exactly once.
 */
package com.galravio.dewey.ui.inbox

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.galravio.dewey.AppModel
import com.galravio.dewey.MainActivity
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.stubs.SchoolSite
import com.galravio.dewey.stubs.StandIns
import com.galravio.dewey.ui.tour.Tour
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Inbox jobs from the app's start, against the school-site stand-in (stubs/school.json, five a page). */
@RunWith(RobolectricTestRunner::class)
class InboxJobsTest {
    /**
     * The innermost link of the chain, launched after the tour flag is set.
     */
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Marks the tour shown before launch, so nothing covers the tab bar.
     */
    private val noTour = object : ExternalResource() { override fun before() = Prefs.set(Tour.SHOWN_KEY, true) }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(noTour).around(app)

    /**
     * Returns a count rather than asserting one node, so zero and duplicates can both be checked.
     */
    private fun count(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Pumps the main looper until [text] shows. */
    private fun until(text: String) = StandIns.until(done = { count(text) > 0 })

    /**
     * onNodeWithText fails if the text matches more than one node, so the text tapped must be
     * unique on screen; the node is scrolled into view before the click.
     */
    private fun tap(text: String) = app.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Before fun openInbox() {
        until("Inbox")
        // Index 0, since "Inbox" can match more than one node.
        app.onAllNodesWithText("Inbox")[0].performClick()
        // A first-page message, so the list has loaded before any test body runs.
        until("Unit 4 Quiz moved to Thursday")
    }

    @Test fun listsMessagesNoticesAndClassPostsWithNewMarkers() {
        // Teachers: the two unread class threads are new; school: the school thread and the club's posts.
        assertEquals(2, count("NEW"))
        until("Course requests are open")
        until("Build night moved to")
        tap("Notices")
        until("Jordan Lee posted grades for Unit 3 Test")
        until("Chris Park posted in Robotics Club")
    }

    @Test fun olderPagesLoadAndStayAfterAMessageUntilAPull() {
        // This message is not on the first page until older ones are loaded.
        assertEquals(0, count("Welcome back!"))
        tap("Load older")
        until("Welcome back!")
        until("Field trip forms")
        tap("Notices")
        // Notices pages on its own, so loading older messages brought in no older notices.
        assertEquals(0, count("Back to School Night"))
        tap("Load older")
        until("Back to School Night")
        // Back from an older thread, the older pages are still listed; a pull starts again from the first.
        tap("Messages")
        tap("Welcome back!")
        until("Welcome to the new school year.")
        // Returning from the thread must keep the older pages rather than reload the list.
        app.onNodeWithContentDescription("Back").performClick()
        until("Field trip forms")
        // Waits out any load the return set off before counting, so a late reload cannot slip past
        // the check.
        StandIns.until { !AppModel.get(app.activity).inbox.loading }
        // Exactly one: still listed, and not duplicated.
        assertEquals(1, count("Welcome back!"))
        tap("Notices")
        until("Back to School Night")
        // Swiping down on the scrolling list is the pull; it starts again from the first page, so
        // the older notice goes away.
        app.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        StandIns.until { count("Back to School Night") == 0 }
    }

    @Test fun aMessageOpensItsThreadAndIsSeen() {
        tap("Unit 4 Quiz moved to Thursday")
        // The thread's attachment, body and participants all have to show.
        until("formula-sheet.pdf")
        until("Review 4.1-4.3.")
        until("With Jordan Lee")
        app.onNodeWithContentDescription("Back").performClick()
        until("Lab partners for Lab 3")
        // Two NEW markers before; opening this thread leaves one.
        assertEquals(1, count("NEW"))
    }

    @Test fun aFailingLoadShowsTheErrorWithRetry() {
        // With the session gone the thread's load fails; signed in again, Try again loads it.
        SchoolSite.endSessions()
        tap("Lab partners for Lab 3")
        // The load fails without a session, and the error view offers Try again.
        until("Try again")
        StandIns.signIn()
        tap("Try again")
        until("You are with Priya for Lab 3.")
        // Try again disappears once the thread has loaded.
        assertEquals(0, count("Try again"))
    }
}
