/*
 * Checks the jobs that run with no screen, end to end against the StandIns servers: alarms set
 * from a To Do refresh, re-arming after boot, the queued WorkManager refresh, and both home screen
 * widgets. Each test first signs in and grants the notification permission. It then drives the
 * model through AppModel.get and polls with until until the asynchronous effect shows, and finally
 * inspects shadow alarm, notification and activity state. The helpers flatten a rendered widget's
 * view tree so rows can be found by text and their click handlers located.
 */
package com.galravio.dewey

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.stubs.StandIns
import com.galravio.dewey.ui.tour.Tour
import com.galravio.dewey.widget.TestsWidget
import com.galravio.dewey.widget.TodoWidget
import com.galravio.dewey.widget.WidgetSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reminders, the background refresh and the widgets: the jobs that run without a screen. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * The rule is empty because activities are launched by ActivityScenario inside the tests, not
     * by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val am get() = app.getSystemService(AlarmManager::class.java)!!
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * These getters look the value up again on every use rather than caching it.
     */
    private val m get() = AppModel.get(app)

    @Before fun signedIn() {
        StandIns.start(); StandIns.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun until(what: () -> Boolean) = StandIns.until(done = what)
    /**
     * Each scheduled alarm is keyed by the "id" extra of its PendingIntent. An alarm with no id
     * fails the !!, and a duplicate id keeps the later alarm.
     */
    private fun alarms() = shadowOf(am).scheduledAlarms.associate { shadowOf(it.operation).savedIntent.getStringExtra("id")!! to it.operation!! }
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * Depth first, with the view itself listed before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun View.texts() = all().mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * first throws if no TextView has exactly this text, which fails the test at that point.
     */
    private fun View.text(t: String) = all().first { (it as? TextView)?.text?.toString() == t } as TextView
    /**
     * The Glance widget is composed at the given size into RemoteViews, then inflated into a
     * FrameLayout so ordinary View lookups work on it.
     */
    private fun render(w: GlanceAppWidget, size: DpSize) = StandIns.await { w.compose(app, size = size) }.apply(app, FrameLayout(app))

    @Test fun aRefreshSetsAlarmsForTheDueItemsAndAFiredOneOpensItsItem() {
        // Reminders must be switched on before the refresh, or no alarms are planned.
        Prefs.set(Reminders.ENABLED_KEY, true)
        StandIns.await { m.refreshTodo() }
        until { Reminders.planned().isNotEmpty() }
        // Open work and tests ahead remind; handed-in 51004 and overdue 51001 don't.
        val ids = alarms().keys
        assertTrue(ids.toString(), ids.containsAll(listOf("test-51002", "due-51008", "test-51006")))
        assertTrue(ids.none { it.endsWith("51004") || it.endsWith("51001") })
        // Sending the PendingIntent stands for the alarm going off.
        alarms().getValue("test-51006").send()
        // The notification is posted with the alarm id as its tag and 0 as its id.
        until { shade.getNotification("test-51006", 0) != null }
        val n = shade.getNotification("test-51006", 0)
        assertEquals("Test tomorrow: Unit 2 Test", n.title())
        n.contentIntent.send()
        // The tour flag is set before launch so MainActivity goes straight to the item instead of
        // the tour.
        Prefs.set(Tour.SHOWN_KEY, true)
        // This launches whatever activity the notification's content intent started.
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity)
        // The item's instructions: the assignment screen is open.
        until { compose.onAllNodes(hasText("Bring a calculator", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aBootBroadcastSetsTheAlarmsAgainAfterARestart() {
        StandIns.await { m.refreshTodo() }
        until { Reminders.planned().isNotEmpty() }
        val ids = alarms().keys
        // A reboot drops the alarms and the process; the app starts afresh on its stored items.
        alarms().values.forEach { am.cancel(it) }
        app.onCreate()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Waiting for the count alone is not enough, so the ids are compared as well.
        until { alarms().size == ids.size }
        assertEquals(ids, alarms().keys)
    }

    @Test fun theQueuedRefreshRunsToDoGradesAndInboxAndPostsANewGrade() {
        StandIns.await { m.loadCourses() }
        // Each class was pulled before with nothing graded, so what the worker pulls is new.
        m.classes.forEach { m.grades[it.sectionId] = CourseGrade() }
        // DeweyApp queued the work; this is what the job scheduler does once it is due.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh").get().single()
        // This runs the unique "refresh" work directly, without waiting for its constraints or
        // schedule.
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())
        until { m.inbox.asOf != null }
        assertTrue(m.todoAsOf != null && m.grades.values.any { it.items.isNotEmpty() })
        // first throws if no notification has this title.
        val n = shade.allNotifications.first { it.title() == "New grade in Algebra 2 H" }
        assertEquals("dewey://grades", shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test fun bothWidgetsShowTheItemsTapsOpenThemAndTheCircleMarksOneDone() {
        StandIns.await { m.boot(); m.refreshTodo() }
        until { WidgetSnapshot.load().items.isNotEmpty() }
        val todo = render(TodoWidget(), DpSize(300.dp, 200.dp))
        assertTrue(todo.texts().containsAll(listOf("LATE", "Problem Set 4.2", "Chapter 7 Reading Notes", "Unit 4 Quiz")))
        val chip = todo.text("Test")
        // The chip's text colour must differ from its container's background colour so the label
        // is visible.
        assertNotEquals(((chip.parent as View).background as ColorDrawable).color, chip.currentTextColor)
        val tests = render(TestsWidget(), DpSize(250.dp, 250.dp))
        assertTrue(tests.texts().containsAll(listOf("Unit 4 Quiz", "in 2 days", "Unit 2 Test", "in 9 days")))
        // A row's title opens its item; its circle runs ToggleDoneAction.
        var row: View = todo.text("Chapter 7 Reading Notes")
        // The title itself has no click handler, so the walk climbs to the nearest clickable
        // ancestor, the row.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        assertEquals("dewey://assignment/51003", shadowOf(app).nextStartedActivity.dataString)
        // The walk continues upward from the row until the subtree holds the "Mark done" view; its
        // parent is the clickable target.
        while (row.all().none { it.contentDescription == "Mark done" }) row = row.parent as View
        (row.all().first { it.contentDescription == "Mark done" }.parent as View).performClick()
        until { m.item("51003")!!.done }
    }
}
