package com.galravio.dewey.ui.todo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.galravio.dewey.AppModel
import com.galravio.dewey.MainActivity
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.stubs.StandIns
import com.galravio.dewey.ui.tour.Tour
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The To Do tab, its triage, the web sheet and the Schoology tab, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ToDoJobsTest {
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Sets Tour.SHOWN_KEY before launch, so the app opens as it would after a finished tour.
     */
    private val toured = object : ExternalResource() { override fun before() = Prefs.set(Tour.SHOWN_KEY, true) }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(toured).around(app)
    private val m get() = AppModel.get(app.activity)

    private fun until(what: () -> Boolean) = StandIns.until(settle = app::waitForIdle, done = what)
    /**
     * True when at least one semantics node has exactly this text; hasText here does not match
     * substrings.
     */
    private fun shows(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for the first list to render and for the site's submitted status of 51004 to reach the
     * model, so each test starts after the sync.
     */
    private fun loaded() = until { shows("Problem Set 4.2") && m.item("51004")?.submitted == true }

    @Test fun listsTheItemsByClassThenByUrgencyWhenTheLayoutSwitches() {
        loaded()
        // In the default layout the class names head the groups, and no urgency header such as
        // Next 7 days appears.
        for (t in listOf("Algebra 2 H", "World History", "Physics", "Chapter 7 Reading Notes", "Unit 2 Test")) assertTrue(t, shows(t))
        assertFalse(shows("Next 7 days"))
        // Changing the preference while the activity runs is enough: the list regroups without a
        // restart.
        Prefs.set(ToDoLayout.KEY, ToDoLayout.URGENT.raw)
        until { shows("Next 7 days") }
        for (t in listOf("Late", "Today", "Later", "Done", "Lab 3: Projectile Motion")) assertTrue(t, shows(t))
    }

    @Test fun theCircleMarksAnItemDoneAndBack() {
        loaded()
        // Finds the status circle by its content description prefix inside the Lab 3 row, whatever
        // status it shows; the model checks below treat Lab 3 as item 51005.
        val check = app.onNode(hasContentDescription("Status:", substring = true) and
            hasAnyAncestor(hasText("Lab 3: Projectile Motion", substring = true)))
        check.performScrollTo().performClick(); app.waitForIdle()
        assertTrue(m.item("51005")!!.done)
        app.onNode(hasContentDescription("Status: Done")).assertExists()
        // Done rows sort last in their card, so the circle has moved.
        check.performScrollTo().performClick(); app.waitForIdle()
        assertFalse(m.item("51005")!!.done)
    }

    @Test fun theLongPressMenuTurnsInAndDismisses() {
        loaded()
        app.onNodeWithText("Lab 3: Projectile Motion", substring = true).performScrollTo().performTouchInput { longClick() }
        app.onNodeWithText("Turned in").performClick(); app.waitForIdle()
        assertTrue(m.item("51005")!!.turnedIn)
        assertTrue(shows("Turned in · not on Schoology"))
        // An item gone from Schoology can be dismissed.
        m.item("51001")!!.inSchoology = false; m.save(); app.waitForIdle()
        app.onNodeWithText("Problem Set 4.2", substring = true).performScrollTo().performTouchInput { longClick() }
        app.onNodeWithText("Dismiss").performClick(); app.waitForIdle()
        assertTrue(m.item("51001")!!.dismissed)
        assertFalse(shows("Problem Set 4.2"))
    }

    @Test fun theSheetShowsTheItemAndClosingRechecksItsStatus() {
        loaded()
        // Locally not yet submitted; the site has it submitted, as after a hand-in in the sheet.
        m.item("51004")!!.statusState = "not_submitted"; m.save(); app.waitForIdle()
        app.onNodeWithText("DBQ Essay: Industrial Revolution", substring = true).performScrollTo().performClick()
        // The sheet is a WebView at the item's Schoology address, found by walking the view tree.
        until { webViews().any { it.url == "https://fuhsd.schoology.com/assignment/51004" } }
        app.onNodeWithContentDescription("Close").performClick()
        // Closing the sheet rechecks the item, which replaces the local not_submitted with the
        // site's submitted status.
        until { m.item("51004")!!.submitted }
        until { shows("Submitted on Schoology · Cleared from To Do") }
        assertTrue(webViews().none { it.url == "https://fuhsd.schoology.com/assignment/51004" })
    }

    @Test fun theSchoologyTabShowsTheSite() {
        loaded()
        app.onNodeWithText("Schoology").performClick()
        // Runs again on every call. The attached check skips a view that has left the window, such
        // as one being replaced.
        val home = { webViews().firstOrNull { it.url == "https://fuhsd.schoology.com/home" && it.isAttachedToWindow } }
        until { home() != null }
        app.onNodeWithContentDescription("Reload").assertExists()
        // An intent link on the page opens what a browser could, not a named component.
        val web = home()!!
        // Calls the client directly with a main-frame GET whose intent: URL names MainActivity as
        // its component.
        web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("intent:#Intent;action=android.intent.action.VIEW;component=com.galravio.dewey/.MainActivity;end")
            override fun isForMainFrame() = true; override fun isRedirect() = false; override fun hasGesture() = true
            override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val started = shadowOf(app.activity).nextStartedActivity
        // The app started the intent with the named component removed and the BROWSABLE category
        // added.
        assertTrue(started.component == null && started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // When the page's renderer dies, the tab shows the page again in a new view.
        web.webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true; override fun rendererPriorityAtExit() = 0
        })
        until { home().let { it != null && it !== web } }
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    /**
     * Walks depth first from the decor view and returns WebViews in child order. WebView is tested
     * before ViewGroup because a WebView is itself a ViewGroup.
     */
    private fun webViews(v: View = app.activity.window.decorView): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
