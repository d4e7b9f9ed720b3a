package com.galravio.dewey.widget

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.glance.appwidget.updateAll
import com.galravio.dewey.AppModel
import com.galravio.dewey.R
import com.galravio.dewey.store.Cache
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.theme.Theme
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Feeds the home-screen widgets and the live countdown notifications. Every sync posts or clears
 * one countdown per tracked item that is still open and due. A running countdown is a
 * `setUsesChronometer` notification: `when` set to the due time and `chronometerCountDown` on.
 *
 * publish() is debounced, and a serialized snapshot comparison skips identical publishes.
 */
object WidgetBridge {

    // 12 h: a countdown runs only within this lead of the due time.
    const val COUNTDOWN_LEAD = 12 * 3600 * 1000L

    // ── Feeding ─────────────────────────────────────────────────────────────────

    private var pending: Job? = null
    private var lastKey: String? = null          // serialized snapshot minus timestamp

    fun publish(m: AppModel) {                   // debounced: 400 ms of quiet
        if (m.practice) return                   // practice feeds no widgets
        pending?.cancel()
        pending = m.scope.launch {
            delay(400)
            // Cleared first: publishNow cancels what is pending, which must not be this job.
            pending = null
            publishNow(m)
        }
    }

    suspend fun publishNow(m: AppModel) {
        if (m.practice) return
        // Drops any queued debounced publish, so the same write does not run again 400 ms later.
        pending?.cancel()
        write(m)
        syncCountdowns(m)
    }

    private suspend fun write(m: AppModel) {
        val now = Date()
        val open = m.todoItems()                 // the widget lists the todo items
            .filter { !m.isFinished(it) && !TodoLogic.isOlder(it.due, now) }
            .sortedBy { it.dueAt ?: Long.MAX_VALUE }
        // Exams beyond the first 20 still get up to 3 rows, as long as they are due today or later.
        val today = Fmt.startOfDay(now).time
        val rows = open.take(20).toMutableList()
        // For example, with 25 open items the rows are the first 20 plus at most 3 exams from the
        // remaining 5. Items with no due time sort last and never qualify as extra rows.
        rows += open.drop(20)
            .filter { it.isExam && (it.dueAt ?: Long.MAX_VALUE) >= today }
            .take(3)
        val items = rows.map {
            WidgetItem(
                it.schoologyId, it.title, course(m, it), it.dueAt, it.isExam,
                if (it.isExam) it.studied else it.done,
            )
        }
        val snap = WidgetSnapshot(
            items = items,
            updatedAt = (m.todoAsOf ?: now).time,
            signedIn = m.session == AppModel.Session.SIGNED_IN,
            accentHex = Theme.accentHex,
            grades = latestGrades(m, WidgetSnapshot.load().grades),
        )
        // The timestamp is left out of the comparison, so identical content with a fresh
        // timestamp does not count as a new snapshot.
        val fresh = snap.copy(updatedAt = 0L)
        val blob = Cache.json.encodeToString(WidgetSnapshot.serializer(), fresh)
        // lastKey lives only in memory, so the first publish after the process starts always saves
        // and re-renders.
        if (blob == lastKey) return
        lastKey = blob
        WidgetSnapshot.save(snap)
        updateWidgets(m.context)
    }

    /** Re-render both widgets; a failure of one does not stop the other. */
    suspend fun updateWidgets(ctx: Context) {
        runCatching { TodoWidget().updateAll(ctx) }
        runCatching { TestsWidget().updateAll(ctx) }
    }

    /**
     * The three most recently graded items across all courses. Entries from the old snapshot
     * whose course is absent from this pass are kept untouched.
     */
    fun latestGrades(m: AppModel, old: List<WidgetGrade>): List<WidgetGrade> {
        // Old entries survive only when their section has no grade data in this pass. A section
        // that is present replaces all of its old entries.
        val vouched = old.filter { m.grades[it.sectionId] == null }.toMutableList()
        for ((sid, g) in m.grades) {
            // The day each graded item appears on, taken from the grade history.
            val sightings = HashMap<String, String>()
            // When an id appears on several history days, the last one listed wins.
            for (p in g.history) { val day = p.day ?: continue; for (id in p.items) sightings[id] = day }
            val course = m.course(sid)?.shortTitle ?: ""
            vouched += g.items.filter { it.earned != null }.map { entry ->
                val day = sightings[entry.id] ?: entry.due?.take(10)
                WidgetGrade(entry.id, sid, entry.title, course, entry.grade, day)
            }
        }
        // A null day sorts as "", so undated grades fall to the end.
        return vouched.sortedByDescending { it.day ?: "" }.take(3)   // ISO dates sort lexically
    }

    // ── Countdown policy ────────────────────────────────────────────────────────

    sealed class Window {
        data object None : Window()
        data object Open : Window()
        data class Opens(val at: Date) : Window()
    }

    /** No due time / already past → nothing; under 12 h out → run now;
     *  further out → opens at the moment the lead time begins. */
    fun countdownWindow(due: Date?, now: Date = Date()): Window {
        val d = due ?: return Window.None
        // A due time equal to now counts as past.
        if (!d.after(now)) return Window.None
        // For example, due in 13 h gives Opens one hour from now, and due in 11 h gives Open.
        return if (d.time - now.time < COUNTDOWN_LEAD) Window.Open
        else Window.Opens(Date(d.time - COUNTDOWN_LEAD))
    }

    private const val ACTIVE_KEY = "countdowns"

    fun active(): Set<String> = Prefs.strings(ACTIVE_KEY).toSet()

    fun isCounting(id: String) = id in active()

    /**
     * Start counting one item right now, regardless of its lead window. Returns an error message,
     * or null on success.
     */
    fun startCountdown(m: AppModel, it: ItemState): String? {
        val due = it.due ?: return "This has no due time."
        if (!Reminders.permitted()) return "Notifications are off for Dewey. Turn them on in Android Settings › Apps › Dewey."
        post(m.context, it.schoologyId, it.title, course(m, it), it.isExam, due)
        // Set semantics: restarting a running countdown reposts it without adding a duplicate id.
        Prefs.set(ACTIVE_KEY, (active() + it.schoologyId).toList())
        return null
    }

    /** Drop one countdown. Safe no-op when none runs. */
    fun stopCountdown(ctx: Context, id: String) {
        // Tag and id must match the ones post uses, or the notification stays.
        NotificationManagerCompat.from(ctx).cancel("countdown-$id", 0)
        Prefs.set(ACTIVE_KEY, (active() - id).toList())
    }

    /**
     * The section's short title wins, then the item's own course name, then "".
     */
    fun course(m: AppModel, it: ItemState): String =
        it.sectionId?.let { s -> m.course(s)?.shortTitle } ?: (it.courseName ?: "")

    /**
     * The timeout is measured from now. Due in 3 h means the notification is removed in 4 h.
     */
    private fun post(ctx: Context, id: String, title: String, course: String, isTest: Boolean, due: Date) {
        val sub = listOf(course, (if (isTest) "Test · " else "Due ") + Fmt.due(due))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        // Tapping the countdown opens the assignment itself.
        val n = NotificationCompat.Builder(ctx, "countdown")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(sub)
            .setWhen(due.time)                   // the countdown target: the due time
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)              // ticks must not re-chime
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setTimeoutAfter(due.time - System.currentTimeMillis() + 3600_000)   // gone 1 h after due
            .setContentIntent(Reminders.openIntent("dewey://assignment/$id"))
            .build()
        // notify can throw when notification permission is missing. The failure is swallowed so a
        // sync never aborts.
        runCatching { NotificationManagerCompat.from(ctx).notify("countdown-$id", 0, n) }
    }

    /** One running counter per tracked item that is open and not yet due, cleared otherwise.
     *  Runs on every publish, so a finished or struck item resolves here. */
    private fun syncCountdowns(m: AppModel) {
        val ctx = m.context
        // The id set is read once before the loop, so stopCountdown rewriting the stored list
        // inside the loop does not change what is iterated.
        for (id in active()) {
            val it = m.item(id)
            val due = it?.due
            // Unlike countdownWindow, this check has no 12 h lead. Any tracked item not yet due
            // keeps its timer running.
            if (it == null || m.isFinished(it) || it.dismissed || due == null || due.before(Date())) {
                // Ending a countdown also cancels its notification.
                stopCountdown(ctx, id)

                // A finished item resolves as a dismissible notice instead of silently vanishing.
                // Anything else (missing, struck, past due) simply loses its timer.
                if (it != null && m.isFinished(it)) {
                    // This reuses the countdown's tag and id, so the notice takes the countdown's
                    // place. It is neither ongoing nor a chronometer, can be swiped away, and
                    // expires after 15 minutes.
                    val n = NotificationCompat.Builder(ctx, "countdown")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(it.title)
                        .setContentText(if (it.submitted) "Submitted on Schoology" else "Done")
                        .setTimeoutAfter(15 * 60_000)
                        .setAutoCancel(true)
                        .build()
                    runCatching { NotificationManagerCompat.from(ctx).notify("countdown-$id", 0, n) }
                }
                continue
            }
            post(ctx, id, it.title, course(m, it), it.isExam, due)
        }
    }
}
