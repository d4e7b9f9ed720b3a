package com.galravio.dewey.store

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.galravio.dewey.MainActivity
import com.galravio.dewey.R
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.MessageThread
import com.galravio.dewey.engine.Notice
import com.galravio.dewey.engine.Practice
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Dewey's notifications: plans due reminders from the items and the settings, schedules them
 * with AlarmManager, and posts grade, inbox and sign-out alerts.
 */
object Reminders {

    /**
     * hour 19 and morningHour 7 match the defaults read in settings below.
     */
    data class Settings(
        val evening: Boolean = false,
        val hour: Int = 19,
        val soon: Boolean = true,
        val testNight: Boolean = true,
        val morning: Boolean = false,
        val morningHour: Int = 7,
    )

    /**
     * One schedulable thing: the planner needs the due moment, what kind it is, and whether it
     * is already finished.
     *
     * @param due null for "no due date", which never reminds.
     * @param isTest tests remind the evening before under their own test-night setting.
     * @param hasDropbox only work that lives in a Schoology dropbox gets the due-soon reminder.
     */
    data class DueInput(
        val id: String,
        val title: String,
        val course: String,
        val due: Date?,
        val isTest: Boolean,
        val hasDropbox: Boolean,
        val done: Boolean = false,
        val studied: Boolean = false,
        val turnedIn: Boolean = false,
        val submitted: Boolean = false,
    ) {
        /** Finished either way, so nothing reminds about it. */
        val finished: Boolean get() = turnedIn || submitted || if (isTest) studied else done
    }

    // Settings live in the shared prefs file.
    const val ENABLED_KEY = "remindersOn"
    const val HOUR_KEY = "reminderHour"
    const val SOON_KEY = "dueSoonOn"
    const val TEST_NIGHT_KEY = "testNightOn"
    const val MORNING_KEY = "morningSummaryOn"
    const val MORNING_HOUR_KEY = "morningHour"
    const val GRADES_KEY = "gradeAlertsOn"
    const val SIGNED_OUT_KEY = "signedOutAlertOn"
    const val SESSION_ENDED_KEY = "sessionEnded"
    const val MESSAGES_KEY = "messageAlertsOn"
    const val MATERIALS_KEY = "materialAlertsOn"
    private const val PLANNED_KEY = "plannedReminders"

    val enabled get() = Prefs.bool(ENABLED_KEY)

    val hour get() = Prefs.int(HOUR_KEY, 19)

    /** Whether new grades are posted. */
    val gradeAlerts get() = Prefs.bool(GRADES_KEY, true)

    /** Whether Dewey tells you it was signed out of Schoology (the opt-out toggle). */
    val signedOutAlert get() = Prefs.bool(SIGNED_OUT_KEY, true)

    /** Whether Dewey is currently believed signed out. Survives a restart, clears on reconnect. */
    val sessionEnded get() = Prefs.bool(SESSION_ENDED_KEY)

    // Dewey messages and materials, both on by default.
    val messageAlerts get() = Prefs.bool(MESSAGES_KEY, true)
    val materialAlerts get() = Prefs.bool(MATERIALS_KEY, true)

    fun init(ctx: Context) {
        // Keeps the application context, not an Activity. init must run before any member that
        // reads app.
        app = ctx.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java)!!
        listOf(
            NotificationChannel(CH_DUE, "Due reminders", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_GRADES, "New grades", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_INBOX, "Messages and materials", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_ACCOUNT, "Signed out of Schoology", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CH_COUNTDOWN, "Due countdowns",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "The time left on one assignment, started from its screen."
            },
        ).forEach { nm.createNotificationChannel(it) }
    }

    /** Android 13+ asks for notifications permission; below that it is always allowed. */
    fun permitted(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                app, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Whether exact alarms are available. On Android 12+ the exact-alarm permission is granted
     * per app and revocable; without it we fall back to a ten-minute window. Below 12 exact
     * alarms have no special gate, so this is always true.
     */
    val exactAllowed: Boolean
        get() = Build.VERSION.SDK_INT < 31 ||
            app.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    /** Opens the system page where someone grants the exact-alarm ("Alarms & reminders") toggle. */
    fun openExactAlarmSettings(ctx: Context) {
        // Below Android 12 there is no such page. A failure to start the activity is dropped.
        if (Build.VERSION.SDK_INT < 31) return
        runCatching {
            ctx.startActivity(
                Intent(
                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Ask Android's notifications permission when turning the toggle on. Forgets the remembered
     * plan first, so the next schedule rewrites the alarms. Returns whether notifications can
     * be posted.
     */
    suspend fun requestPermission(): Boolean {
        // Cleared before the permission check, so the next schedule() rewrites the alarms even
        // when permission was already granted.
        lastPlan = null
        if (permitted()) return true
        return MainActivity.requestNotifications()
    }

    val settings: Settings
        get() = Settings(
            evening = enabled,
            hour = hour,
            soon = Prefs.bool(SOON_KEY, true),
            testNight = Prefs.bool(TEST_NIGHT_KEY, true),
            morning = Prefs.bool(MORNING_KEY),
            morningHour = Prefs.int(MORNING_HOUR_KEY, 7),
        )

    /**
     * What to remind about. Nothing at or before `now` is returned; the result is in fire
     * order and holds at most 60 entries.
     */
    fun plan(items: List<DueInput>, s: Settings, now: Date): List<Planned> {
        val out = mutableListOf<Planned>()
        for (it in items) {
            // No due date, or a due moment not after now, skips every per-item reminder.
            val due = it.due ?: continue
            if (!due.after(now)) continue
            if (!it.isTest && s.evening && !it.finished) {
                val fire = nightBefore(s, due)
                if (fire.after(now)) out += Planned(
                    id = "due-${it.id}",
                    fire = fire.time,
                    title = it.title,
                    body = withCourse(it.course, "Due ${Fmt.due(due, fire)}"),
                    schoologyId = it.id,
                )
            }
            // Tests follow the test-night toggle alone, independent of the evening toggle.
            if (it.isTest && s.testNight && !it.finished) {
                val fire = nightBefore(s, due)
                if (fire.after(now)) out += Planned(
                    id = "test-${it.id}",
                    fire = fire.time,
                    title = "Test tomorrow: ${it.title}",
                    body = withCourse(it.course, "Not marked Studied yet"),
                    schoologyId = it.id,
                )
            }
            // Two hours before due: due 15:00 fires at 13:00. This reminder checks only submitted
            // and turnedIn, so work marked done but not handed in still gets it.
            val soon = Date(due.time - 2 * 3600_000L)
            if (s.soon && it.hasDropbox && !it.submitted && !it.turnedIn &&
                soon.after(now)) {
                out += Planned(
                    id = "soon-${it.id}",
                    fire = soon.time,
                    title = "Due in 2 hours: ${it.title}",
                    body = withCourse(it.course, "Not submitted on Schoology yet"),
                    schoologyId = it.id,
                )
            }
        }
        // One summary per day for today and the next six days. A day whose hour has passed, or
        // with nothing open, gets none.
        if (s.morning) {
            val today = Fmt.startOfDay(now)
            for (offset in 0 until 7) {
                val day = Fmt.addDays(today, offset)
                val fire = Fmt.atHour(day, s.morningHour)
                if (!fire.after(now)) continue
                // Only unfinished work due later that same day.
                val open = items.filter { !it.finished && it.due != null &&
                    Fmt.sameDay(it.due, day) && it.due.after(fire) }.sortedBy { it.due }
                if (open.isEmpty()) continue
                val tests = open.filter { it.isTest }
                val homework = open.filter { !it.isTest }
                // Two homework items and one test read "2 due today · test today". Only one test
                // reads "test today", which is capitalized to "Test today" below.
                var title = if (homework.isEmpty()) "" else "${homework.size} due today"
                if (tests.isNotEmpty()) {
                    val part = if (tests.size == 1) "test today" else "${tests.size} tests today"
                    title = title + (if (title.isEmpty()) "" else " · ") + part
                }
                // Six open items list four lines and then "+2 more".
                val lines = open.take(4).map { (if (it.isTest) "Test: " else "") + it.title }.toMutableList()
                if (open.size > 4) lines += "+${open.size - 4} more"
                // The id is keyed by calendar date, so a replan replaces that day's alarm instead
                // of adding another.
                val key = Fmt.localDate(day)
                out += Planned(
                    id = "morning-${key.year}-${key.monthValue}-${key.dayOfMonth}",
                    fire = fire.time,
                    title = title.replaceFirstChar { it.uppercase() },
                    body = lines.joinToString("\n"),
                )
            }
        }
        // Nearest first, capped.
        return out.sortedBy { it.fire }.take(60)
    }

    /**
     * Midnight of the due day, back one day, at the reminder hour. Due Tuesday 08:00 with hour 19
     * fires Monday 19:00.
     */
    private fun nightBefore(s: Settings, due: Date): Date {
        val dayBefore = Fmt.addDays(Fmt.startOfDay(due), -1)
        return Fmt.atHour(dayBefore, s.hour)
    }

    private fun withCourse(course: String, rest: String): String =
        if (course.isEmpty()) rest else "$course · $rest"

    /** The countdown label for a test, or null when there is no due date still ahead. */
    fun testCountdown(due: Date?, now: Date): String? {
        if (due == null || !due.after(now)) return null
        return when (val days = Fmt.daysBetween(now, due)) {
            0 -> "Test today"
            1 -> "Test tomorrow"
            else -> "Test in $days days"
        }
    }

    // MARK: scheduling

    private var pending: Job? = null

    @Volatile
    private var lastPlan: List<Planned>? = null

    /** One scheduled alarm; stored so the next plan can cancel the ones it drops. */
    @Serializable
    data class Planned(
        val id: String,
        val fire: Long, // epoch milliseconds
        val title: String,
        val body: String,
        /** The item this reminder is about, when there is one. */
        val schoologyId: String? = null,
    )

    /** Re-plan and schedule. Call after any change that could move a due date. */
    fun schedule(items: List<ItemState>, courses: List<Course>) {
        /**
         * In practice mode the existing alarms and the stored plan are left untouched.
         */
        if (Practice.active) return
        val inputs = items.map { it.toDueInput(courses) }
        val plan = plan(inputs, settings, Date())
        // A newer call drops any rewrite still waiting, even one this call turns out not to need.
        pending?.cancel()
        // Unchanged plan: leave the alarms alone.
        if (plan == lastPlan) return
        /**
         * A second call within 300 ms cancels this job before it writes, so only the latest plan
         * reaches the alarms.
         */
        pending = CoroutineScope(Dispatchers.Default).launch {
            delay(300) // coalesce bursts of changes into one rewrite
            lastPlan = plan
            apply(plan)
        }
    }

    /** Schedule a test buzz a minute out, to prove the whole pipeline on the device. */
    fun testInOneMinute() {
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        val notice = Planned(
            "dev-test",
            System.currentTimeMillis() + 60_000,
            "Test reminder",
            "From Settings → Developer",
        )
        if (exactAllowed) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notice.fire, alarmIntent(notice))
        } else {
            // 600_000 ms is a ten-minute window starting at the fire time.
            alarms.setWindow(AlarmManager.RTC_WAKEUP, notice.fire, 600_000, alarmIntent(notice))
        }
    }

    /**
     * The course label is the short title of the section matched by id, else courseName. With
     * neither, withCourse omits the prefix.
     */
    fun ItemState.toDueInput(courses: List<Course>): DueInput =
        DueInput(
            id = schoologyId,
            title = title,
            course = courses.firstOrNull { it.sectionId == sectionId }?.shortTitle
                ?: courseName.orEmpty(),
            due = due,
            isTest = isExam,
            hasDropbox = hasDropbox,
            done = done,
            studied = studied,
            turnedIn = turnedIn,
            submitted = submitted,
        )

    /** The plan last handed to the alarms, without the ones already past. */
    fun planned(): List<Planned> {
        // A missing or undecodable stored list counts as empty. Entries already past are dropped,
        // so apply never cancels them.
        return runCatching {
            Cache.json.decodeFromString(
                ListSerializer(Planned.serializer()),
                Prefs.string(PLANNED_KEY) ?: "[]",
            )
        }.getOrDefault(emptyList()).filter { it.fire > System.currentTimeMillis() }
    }

    private fun apply(plan: List<Planned>) {
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        val keep = plan.map { it.id }.toSet()
        // Cancel anything no longer planned (moved due dates, finished items, a turned-off setting).
        for (old in planned()) if (old.id !in keep) {
            alarms.cancel(alarmIntent(old))
        }
        // Exact alarms need the exact-alarm permission on Android 12+; without it, set an
        // inexact ten-minute window.
        val exact = exactAllowed
        for (notice in plan) {
            val op = alarmIntent(notice)
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notice.fire, op)
            } else {
                alarms.setWindow(AlarmManager.RTC_WAKEUP, notice.fire, 600_000, op)
            }
        }
        // Stored after scheduling. The next apply reads these ids to cancel alarms the new plan
        // drops.
        Prefs.set(PLANNED_KEY, Cache.json.encodeToString(ListSerializer(Planned.serializer()), plan))
    }

    /**
     * Every alarm shares request code 0. The dewey-reminder data URI built from the id is what
     * keeps each reminder's PendingIntent separate. Rebuilding the same intent later is how
     * cancel() finds it. FLAG_UPDATE_CURRENT refreshes the title and body when an id is
     * rescheduled.
     */
    private fun alarmIntent(notice: Planned): PendingIntent =
        PendingIntent.getBroadcast(
            app, 0,
            Intent(app, ReminderReceiver::class.java)
                .setData(Uri.parse("dewey-reminder://${notice.id}"))
                .putExtra("id", notice.id)
                .putExtra("title", notice.title)
                .putExtra("body", notice.body)
                .putExtra("schoologyId", notice.schoologyId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Where a tap lands: the given link, or the list. */
    fun openIntent(link: String?): PendingIntent =
        PendingIntent.getActivity(
            app, link.orEmpty().hashCode(),
            Intent(app, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(link ?: "dewey://todo")
                // Start in a task and clear anything above an existing MainActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun post(tag: String, channel: String, title: String, body: String, link: String? = null) {
        if (!permitted()) return
        val notification = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            // Preview line for the shade; the expanded style below carries the whole body.
            .setContentText(body.lineSequence().firstOrNull() ?: body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openIntent(link))
            .setAutoCancel(true)
            .build()
        // The tag with id 0 identifies the notification, so posting the same tag replaces it. Any
        // failure from notify is dropped.
        runCatching { NotificationManagerCompat.from(app).notify(tag, 0, notification) }
    }

    // MARK: grades

    /** A new graded thing appeared in a class. */
    fun newGrades(course: String, items: List<CourseGrade.Item>, from: Double?, to: Double?) {
        // Practice mode and the grade toggle both suppress the alert.
        if (Practice.active) return
        if (!gradeAlerts) return
        // The nanoTime tag makes every grade alert its own notification rather than replacing the
        // last.
        post(
            tag = "grade-${System.nanoTime()}",
            channel = CH_GRADES,
            title = "New grade in $course",
            body = gradeAlertBody(items, from, to),
            link = "dewey://grades",
        )
    }

    fun gradeAlertBody(items: List<CourseGrade.Item>, from: Double?, to: Double?): String {
        // With no current value the class line is omitted. With no previous value only the current
        // one shows. 91.23 to 91.26 is 0.03 apart, so it reads "still" the current value.
        val moved = to?.let { now ->
            from?.let { before ->
                // Less than 0.05 apart reads as unchanged.
                if (abs(before - now) >= 0.05) "${Fmt.pct(before)} → ${Fmt.pct(now)}"
                else "still ${Fmt.pct(now)}"
            } ?: Fmt.pct(now)
        }.orEmpty()

        // Say what was graded, up to three items.
        val lines = items.take(3).map { "${it.title}: ${it.grade}" }.toMutableList()
        if (items.size > 3) lines += "+${items.size - 3} more"
        // One item with a class change: "Essay: A · <change>". More items put "Class: <change>" on
        // its own final line.
        return when {
            moved.isEmpty() -> lines.joinToString("\n")
            // A single item keeps the class change on the same line.
            lines.size == 1 -> "${lines[0]} · $moved"
            else -> (lines + "Class: $moved").joinToString("\n")
        }
    }

    // MARK: dewey messages

    /** One notification per thread, keyed by the thread id, for at most three threads. */
    fun newMessages(threads: List<MessageThread>) {
        if (!messageAlerts) return
        // Threads past the third post nothing. The per-thread tag means a newer message in the
        // same thread replaces its notification.
        for (t in threads.take(3)) {
            post(
                tag = "message-${t.id}",
                channel = CH_INBOX,
                title = t.from?.let { "Message from $it" } ?: "New message",
                body = listOfNotNull(t.subject, t.preview).filter { it.isNotEmpty() }.joinToString("\n"),
                link = "dewey://message/${t.id}",
            )
        }
    }

    /** One notification per material notice, for at most three notices. */
    fun newMaterials(notices: List<Notice>) {
        if (!materialAlerts) return
        for (n in notices.take(3)) {
            // A notice with no items leaves this empty, and the body falls back to n.text.
            val body = n.items.take(3).joinToString("\n") { it.title } +
                if (n.items.size > 3) "\n+${n.items.size - 3} more" else ""
            post(
                tag = "notice-${n.key}",
                channel = CH_INBOX,
                title = n.course?.let { "New in ${Course.short(it)}" } ?: "New in your classes",
                body = body.ifEmpty { n.text },
                link = "dewey://inbox",
            )
        }
    }

    // MARK: signed out

    /**
     * Marks the session as ended. `notify` is whether this should post the signed-out
     * notification (when the user has it on).
     */
    fun sessionDidEnd(notify: Boolean) {
        // Already known: don't notify again.
        if (sessionEnded) return
        // The flag is set before posting, so repeated calls while signed out post at most once.
        Prefs.set(SESSION_ENDED_KEY, true)
        if (notify && signedOutAlert) {
            post(
                tag = "signed-out",
                channel = CH_ACCOUNT,
                title = "Signed out of Schoology",
                body = "Open Dewey to sign in. Until then your list and widgets won't update.",
            )
        }
    }

    /** Called on connect: clears the state and the notice that said otherwise. */
    fun sessionDidStart() {
        Prefs.set(SESSION_ENDED_KEY, false)
        // Same tag and id 0 as the post in sessionDidEnd, so this removes that notification.
        NotificationManagerCompat.from(app).cancel("signed-out", 0)
    }

    const val CH_DUE = "due"
    const val CH_GRADES = "grades"
    const val CH_INBOX = "inbox"
    const val CH_ACCOUNT = "account"
    const val CH_COUNTDOWN = "countdown"

    lateinit var app: Context
        private set
}
