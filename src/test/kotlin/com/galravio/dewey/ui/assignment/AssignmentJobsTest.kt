package com.galravio.dewey.ui.assignment

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galravio.dewey.AppModel
import com.galravio.dewey.MainActivity
import com.galravio.dewey.store.ItemType
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.stubs.StandIns
import com.galravio.dewey.ui.tour.Tour
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The assignment screen, opened from a dewey://assignment link into MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AssignmentJobsTest {
    private val app = createEmptyComposeRule()
    /**
     * The tour flag is set before each test so the link opens the assignment screen rather than
     * the tour.
     */
    private val toured = object : ExternalResource() { override fun before() = Prefs.set(Tour.SHOWN_KEY, true) }
    /**
     * RuleChain runs the outer rule first: StandIns is up before the flag is set and before the
     * compose rule attaches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(toured).around(app)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * activity is only assigned inside onActivity, so reading m before open has run throws.
     */
    private val m get() = AppModel.get(activity)

    @After fun close() = scenario.close()

    /**
     * settle lets compose go idle between polls so the semantics tree is current.
     */
    private fun until(what: () -> Boolean) = StandIns.until(settle = app::waitForIdle, done = what)
    /**
     * This is a substring match over every node, not just the first one found.
     */
    private fun shows(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app on the item's link, as a reminder does, and waits for the To Do list's copy of the item and [until]. */
    private fun open(id: String, until: String) {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dewey://assignment/$id"), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch<MainActivity>(link).onActivity { activity = it }
        // Both conditions are needed: the item must be in the model and the screen must have drawn
        // the expected text.
        until { m.item(id) != null && shows(until) }
    }

    @Test fun anItemOpensWithItsInstructionsAndStatus() {
        open("51001", "Not submitted on Schoology")
        for (t in listOf("Problem Set 4.2", "DATE DUE", "Instructions", "1-25 odd", "YOUR STATUS", "Submit on Schoology")) assertTrue(t, shows(t))
    }

    @Test fun theTypeSwitchChangesTheItemsType() {
        open("51003", "Instructions")
        assertEquals(ItemType.ASSIGNMENT, m.item("51003")!!.type)
        // The switch may be below the fold, hence the scroll. waitForIdle lets the click's type
        // change land before the item is read.
        app.onNodeWithText("Test").performScrollTo().performClick(); app.waitForIdle()
        assertEquals(ItemType.EXAM, m.item("51003")!!.type)
    }

    @Test fun handInAndMoreOpenTheSheet() {
        open("51001", "Submit on Schoology")
        val page = "https://fuhsd.schoology.com/assignment/51001"
        app.onNodeWithText("Submit on Schoology").performClick()
        // The sheet loads the item's Schoology page in a WebView, found here by its URL. Close
        // must remove it, and More must open it again.
        until { webViews().any { it.url == page } }
        app.onNodeWithContentDescription("Close").performClick()
        until { webViews().none { it.url == page } }
        app.onNodeWithContentDescription("More").performClick()
        until { webViews().any { it.url == page } }
    }

    @Test fun aForbiddenItemCanBeRemoved() {
        // 51008 opens on the notice for an item that was removed or made private.
        open("51008", "removed or made private")
        assertFalse(m.item("51008")!!.dismissed)
        app.onNodeWithText("Remove from my list").performScrollTo().performClick()
        // The item is flagged as dismissed only after the notice has gone.
        until { !shows("removed or made private") }
        assertTrue(m.item("51008")!!.dismissed)
    }

    /**
     * Depth first through the window's decor view, collecting every WebView, including ones nested
     * in other groups.
     */
    private fun webViews(v: View = activity.window.decorView): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
