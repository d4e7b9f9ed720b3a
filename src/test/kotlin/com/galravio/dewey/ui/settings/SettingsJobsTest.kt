/*
 * Walks through Settings starting from the To Do gear. It checks what each page's switches change
 * in app state, signing out and back in through the site tab, and connecting, syncing and
 * disconnecting the planner token. It also runs the developer screen's op and test reminder. Each
 * test starts from the @Before, which grants the notification permission, skips the tour, waits
 * for a signed-in session with to-do items and then opens Settings. Rows are looked up only inside
 * the scrolling column, because the tab bar carries some of the same words. Assertions read
 * AppModel and the stores directly.
 */
package com.galravio.dewey.ui.settings

import android.Manifest
import android.app.AlarmManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galravio.dewey.AppModel
import com.galravio.dewey.MainActivity
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.CallNumber
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.Inbox
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.stubs.NeoPlanServer
import com.galravio.dewey.stubs.StandIns
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.Coach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, its pages, neo-plan and the developer screen, used from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIns.rule()).around(app)
    /**
     * A getter, so each read fetches the model for the current activity.
     */
    private val model get() = AppModel.get(app.activity)

    /** Turns the looper until [done], a minute at most. */
    private fun until(done: () -> Boolean) = StandIns.until(settle = app::waitForIdle, done = done)

    /** A row of the page's scrolling column (the tab bar holds some of the same words). */
    private fun row(text: String): SemanticsNodeInteraction =
        app.onNode(hasText(text) and hasAnyAncestor(hasScrollAction())).performScrollTo()

    /**
     * Settles after the click so the next lookup sees the new page.
     */
    private fun tap(text: String) { row(text).performClick(); app.waitForIdle() }
    /** A tab of the bottom bar. */
    private fun tab(text: String) { app.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick(); app.waitForIdle() }
    /**
     * The current page's Back button, found by its content description.
     */
    private fun back() { app.onNodeWithContentDescription("Back").performClick(); app.waitForIdle() }

    /** Past the first-launch tour, signed in with the to-do list loaded, then the gear on To Do. */
    @Before fun openSettings() {
        // Grants the notification permission before any test turns a reminder on.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The tour shows here, unlike in the other tab tests, and Skip dismisses it.
        app.onNodeWithText("Skip").performClick()
        // Waits for both the signed-in session and a loaded to-do list before opening Settings.
        until { model.session == AppModel.Session.SIGNED_IN && model.todoItems().isNotEmpty() }
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForIdle()
    }

    @Test fun everyPageOpensAndItsSwitchesChangeTheApp() {
        // The gear on To Do opens that tab's page over the list.
        tap("Urgent first")
        assertEquals(ToDoLayout.URGENT, ToDoLayout.current)
        back()
        tap("Dark")
        assertEquals("dark", Theme.appearance)

        tap("Notifications")
        tap("Homework the evening before")
        // Waits for a planned reminder whose id starts with due-.
        until { Reminders.planned().any { it.id.startsWith("due-") } }
        back()
        tap("Grades")
        tap("Report card")
        tap("Algebra 2 H")
        // The first tap turns the report card off. Tapping a class then removes section 8100001
        // from gradeClasses.
        assertFalse(GradesLook.reportCard)
        assertFalse(model.gradeClasses.any { it.sectionId == "8100001" })
        back()
        tap("Classes")
        // Opening the Classes page marks its coach tip as seen.
        assertTrue(Coach.seen("settings.page.classes"))
        tap("Physics")
        // Tapping Physics removes section 8100003 from model.classes.
        assertFalse(model.classes.any { it.sectionId == "8100003" })
        back()
        tap("Inbox")
        tap("Mark read when opened")
        // The switch starts on, and one tap turns it off.
        assertFalse(Inbox.markRead)
        back()
        tap("Call numbers")
        tap("World History")
        // Choosing the 500 class sets World History's call number, which is read back through the
        // course and the stored preference.
        app.onNodeWithText("500  Science and math").performClick()
        assertEquals("500", CallNumber.number(model.course("8100002")!!, Prefs.string(CallNumber.KEY)))
        back()
        tap("Help")
        tap("How statuses work")
        // row() only finds and scrolls, so it fails when the text is missing; here it serves as a
        // presence check.
        row("Why paper work is never \u201cmissing\u201d")
        back()
        // Two Backs: out of the topic, then out of Help.
        back()
        tap("About")
        row("Version")
        row("Developer")
    }

    @Test fun signOutClearsTheDataAndSigningInOnTheSchoologyTabSignsBackIn() {
        // Back from To Do's page to the main Settings list.
        back()
        tap("Schoology")
        tap("Sign out")
        // The last Sign out match is the confirm button over the row.
        app.onAllNodesWithText("Sign out").onLast().performClick()
        until { model.session == AppModel.Session.SIGNED_OUT }
        assertTrue(model.courses.isEmpty())
        // Signing out empties the courses and the cached to-do date.
        assertNull(Cache.loadDate("todoAsOf"))
        row("Signed out of")

        // Signed in on the site, a page loading in the Schoology tab brings the app back.
        StandIns.signIn()
        tab("Schoology")
        // Reloading the tab's page is what brings the app back to signed in.
        app.onNodeWithContentDescription("Reload").performClick()
        until { model.session == AppModel.Session.SIGNED_IN && model.todoItems().isNotEmpty() }
        tab("To Do")
        row("Signed in to")
    }

    @Test fun neoPlanRefusesAMalformedTokenConnectsSyncsAndDisconnects() {
        back()
        tap("neo-plan")
        // The page's only text field takes the token.
        val field = app.onNode(hasSetTextAction())
        // This value is refused before connecting, and the page shows the token-shape message.
        field.performTextInput("np_bad")
        tap("Connect")
        row("That doesn't look like a neo-plan token (np_…).")
        assertFalse(NeoPlanClient.connected)

        // Cleared first so the real token is not appended to np_bad.
        field.performTextClearance()
        field.performTextInput(NeoPlanServer.TOKEN)
        tap("Connect")
        // A stored sync date means the first sync has finished.
        until { Cache.loadDate("neoplanSyncedAt") != null }
        // The page shows the token only in masked form, as NeoPlanClient.mask returns it.
        row(NeoPlanClient.mask(NeoPlanServer.TOKEN))
        // The board marks an item ready; Sync now pulls it onto the item.
        NeoPlanServer.items["np1"] = mutableMapOf("id" to "np1", "source_id" to "51003", "work" to "ready")
        tap("Sync now")
        // The item whose source id is 51003 turns done once the sync reads work as ready.
        until { model.item("51003")!!.done }

        tap("Disconnect")
        // Disconnecting clears the token, and the page offers Connect again.
        assertNull(NeoPlanClient.token)
        row("Connect")
    }

    @Test fun developerScreenRunsAnOpAndTheTestReminder() {
        back()
        tap("About")
        tap("Developer")
        tap("Run")
        // Run's output includes the course's full title.
        until { app.onAllNodesWithText("Algebra 2 H - 2310", substring = true).fetchSemanticsNodes().isNotEmpty() }
        tap("Test reminder in one minute")
        val alarms = shadowOf(app.activity.getSystemService(AlarmManager::class.java))
        // The reminder is a minute out, so an alarm more than 50 s ahead shows it was set; the 10
        // s gap covers the test's own running time.
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime > System.currentTimeMillis() + 50_000 })
    }
}
