package com.galravio.dewey.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galravio.dewey.AppModel
import com.galravio.dewey.BuildConfigInfo
import com.galravio.dewey.engine.Course
import com.galravio.dewey.store.CallNumber
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.Inbox
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SettingsPage
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.Tour
import com.galravio.dewey.ui.tour.coachTarget
import kotlinx.coroutines.launch

/** The page's title, as its row and its bar show it. */
val SettingsPage.title: String
    get() = when (this) {
        SettingsPage.SCHOOLOGY -> "Schoology"
        SettingsPage.NOTIFICATIONS -> "Notifications"
        SettingsPage.TODO -> "To Do"
        SettingsPage.GRADES -> "Grades"
        SettingsPage.CLASSES -> "Classes"
        SettingsPage.INBOX -> "Inbox"
        SettingsPage.HELP -> "Help"
        SettingsPage.ABOUT -> "About"
        SettingsPage.CALL_NUMBERS -> "Call numbers"
        SettingsPage.STATUS_GUIDE -> "How statuses work"
        SettingsPage.NEOPLAN -> "neo-plan"
    }

/** One settings page; the status guide and neo-plan bring their own scaffold. */
@Composable
fun SettingsPageScreen(page: SettingsPage) {
    if (page == SettingsPage.STATUS_GUIDE) return StatusGuideScreen()
    if (page == SettingsPage.NEOPLAN) return NeoPlanScreen()
    val model = model
    val nav = nav
    // Read so that every switch and choice redraws once stored.
    Prefs.revision.intValue
    DetailScaffold(page.title) { pad ->
        ScrollPage(pad, spacing = Theme.Space.l) {
            when (page) {
                SettingsPage.SCHOOLOGY -> SchoologySettings(model)
                SettingsPage.NOTIFICATIONS -> NotificationSettings(model)
                SettingsPage.TODO -> Section("Layout", "Week shows each day's work by class. Urgent first lists late work, then today, the next 7 days and later.") {
                    Segments(ToDoLayout.entries.map { it.raw to it.title }, ToDoLayout.current.raw) { Prefs.set(ToDoLayout.KEY, it) }
                }
                SettingsPage.GRADES -> {
                    Section("Report card", "A row of letters, one per class, leads the Grades tab.") {
                        Toggle("Report card", GradesLook.REPORT_CARD_KEY, true, false)
                    }
                    Section("Shown classes", "Hidden classes leave the Grades tab and its alerts.") {
                        model.classes.forEachIndexed { i, c ->
                            SwitchRow(c.shortTitle, c.sectionId !in GradesLook.hidden(), i > 0) { GradesLook.toggle(c.sectionId) }
                        }
                    }
                }
                SettingsPage.CLASSES -> Box(Modifier.coachTarget("settings.page.classes")) {
                    Section("Class or group", "Classes fill To Do, Grades and the shelf. Groups, like clubs, show their posts in Inbox.") {
                        model.courses.forEachIndexed { i, c ->
                            SwitchRow(c.shortTitle, c.isClass, i > 0, if (c.isClass) "Class" else "Group") { model.setKind(c, it) }
                        }
                    }
                }
                SettingsPage.INBOX -> Section("Messages", "Opening a message marks it read on Schoology too. Off, Dewey shows a preview and leaves it unread.") {
                    Toggle("Mark read when opened", Inbox.MARK_READ_KEY, true, false)
                }
                SettingsPage.HELP -> Section("Help", null) {
                    Action("How statuses work", divider = false) { nav.push(Route.SettingsPage(SettingsPage.STATUS_GUIDE)) }
                    Action("neo-plan") { nav.push(Route.SettingsPage(SettingsPage.NEOPLAN)) }
                    Action("Replay the tour") { Tour.mode = Tour.Mode.TOUR }
                    Action("Feature cards") { Tour.mode = Tour.Mode.CARDS }
                }
                SettingsPage.ABOUT -> Section("Dewey", null) {
                    Value("Version", BuildConfigInfo.versionName(LocalContext.current), false)
                    Action("Developer") { nav.push(Route.Developer) }
                }
                SettingsPage.CALL_NUMBERS -> Section("Call numbers", "Each class gets a Dewey number on its To Do card, guessed from its title. Tap one to change it.") {
                    model.classes.forEachIndexed { i, c -> CallNumberRow(c, i > 0) }
                }
                SettingsPage.STATUS_GUIDE, SettingsPage.NEOPLAN -> {}
            }
        }
    }
}

/** A class and its call number; a tap opens the [CallNumberMenu]. */
@Composable
private fun CallNumberRow(c: Course, divider: Boolean) {
    var open by remember { mutableStateOf(false) }
    Box {
        Value(c.shortTitle, CallNumber.number(c, Prefs.string(CallNumber.KEY)) ?: "None", divider, Modifier.clickable { open = true })
        CallNumberMenu(c, open, onDismiss = { open = false })
    }
}

/** The Schoology page, with the sign-out confirmation. */
@Composable
private fun ColumnScope.SchoologySettings(model: AppModel) {
    val confirmSignOut = remember { mutableStateOf(false) }
    SchoologySettingsColumn(confirmSignOut, model)
    if (confirmSignOut.value) AlertDialog(
        onDismissRequest = { confirmSignOut.value = false },
        title = { Text("Sign out of Schoology?") },
        text = { Text("Dewey forgets what it saved from Schoology on this phone.") },
        confirmButton = {
            TextButton(onClick = {
                confirmSignOut.value = false
                // The model's scope, so leaving the page does not stop the sign-out halfway.
                model.scope.launch { schoologySignOut(model) }
            }) { Text("Sign out", color = C.late) }
        },
        dismissButton = { TextButton(onClick = { confirmSignOut.value = false }) { Text("Cancel") } },
    )
}

/** The notifications page; the exact-alarm state is read again each time the app resumes. */
@Composable
private fun ColumnScope.NotificationSettings(model: AppModel) {
    val owner = LocalLifecycleOwner.current
    val exactState = remember { mutableStateOf(Reminders.exactAllowed) }
    // Coming back from the system's "Alarms & reminders" page resumes the activity.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) exactState.value = Reminders.exactAllowed }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
    NotificationSettingsSectionsContent(exactState, model, LocalContext.current)
}

/**
 * Account passes null where sign-in passes a description.
 */
@Composable
private fun ColumnScope.SchoologySettingsColumn(
    confirmSignOut: MutableState<Boolean>,
    model: AppModel
) {
    // The confirmation flag is the caller's state, handed down to the section.
    Section("Account", null) {
        SchoologyAccountSection(confirmSignOut)
    }
    Section(
        "Sign-in",
        "Signs in with Chrome's user agent instead of the app's web view's. Google refuses sign-in in a web view that says it is one, so this is on by default; it turns on by itself if Google refuses.",
    ) {
        SchoologySignInSection(model)
    }
}

/** The Schoology section's signed-in host and the sign-out action, which asks for confirmation. */
@Composable
internal fun SchoologyAccountSection(confirmSignOut: MutableState<Boolean>) {
    // Signed out, there is nothing to sign out of: the Schoology tab signs in again.
    if (model.session == AppModel.Session.SIGNED_OUT) return Value("Signed out of", "fuhsd.schoology.com", false)
    // The host is fixed text here.
    Value("Signed in to", "fuhsd.schoology.com", false)
    // Only raises confirmSignOut. Nothing is signed out at this point.
    Action("Sign out", destructive = true) { confirmSignOut.value = true }
}

/** The Schoology section's login-compatibility toggle. */
@Composable
internal fun SchoologySignInSection(model: AppModel) {
    // Any change, on or off, reloads the engine.
    Toggle("Login compatibility mode", "loginCompatibilityMode", true, false) { model.engine.reload() }
}

/**
 * Suspends, so callers need a coroutine scope, not a plain click handler.
 */
private suspend fun schoologySignOut(model: AppModel) {
    model.signOut()
}

/** The two sections, "Due work" and "Alerts", that make up the notifications page. */
@Composable
internal fun ColumnScope.NotificationSettingsSectionsContent(
    exactState: MutableState<Boolean>,
    model: AppModel,
    ctx: Context,
) {
    // The lateness sentence is added only when exactState.value is false. Reading it during
    // composition makes a change to exactState redraw this text.
    Section(
        "Due work",
        "Each stops once the work is done, turned in or (for a test) studied. The 2-hour one " +
            "is for Schoology dropboxes only." +
            if (exactState.value) "" else " Without exact times, Android may send " +
                "each one up to 10 minutes late."
    ) {
        // The same exactState also decides whether the exact-alarm action appears below.
        NotificationSettingsDueContent(model, ctx, exactState)
    }
    Section(
        "Alerts",
        "These come when the app refreshes in the background, so they can be late. " +
            "Schoology signs you out about once a day."
    ) {
        NotificationSettingsAlertsContent(model)
    }
}

/**
 * The "Due work" section: the reminder toggles, their hour pickers and, when exact alarms are
 * not allowed, the action that opens their settings.
 */
@Composable
internal fun NotificationSettingsDueContent(
    model: AppModel,
    ctx: Context,
    exactState: MutableState<Boolean>,
) {
    // Each due-work toggle hands its new state to dueChanged.
    Toggle("2 hours before, if not submitted", "dueSoonOn", true, false) {
        dueChanged(model, it)
    }
    Toggle("Night before a test", "testNightOn", default = true) { dueChanged(model, it) }
    Toggle("Homework the evening before", "remindersOn", default = false) { dueChanged(model, it) }
    // The evening hour appears if Reminders.enabled or the test-night pref is on. The `true`
    // default here matches that toggle's default.
    if (Reminders.enabled || Prefs.bool("testNightOn", true)) {
        // Hour changes pass false to dueChanged, not a toggle state.
        HourPicker("Evening time", "reminderHour", 19, 15..22) { dueChanged(model, false) }
    }
    Toggle("Morning summary", "morningSummaryOn", default = false) { dueChanged(model, it) }
    if (Prefs.bool("morningSummaryOn")) {
        HourPicker("Morning time", "morningHour", 7, 5..10) { dueChanged(model, false) }
    }
    // Shown only while exactState is false.
    if (!exactState.value) {
        Action("Allow exact reminder times") { Reminders.openExactAlarmSettings(ctx) }
    }
}

/** The "Alerts" section's toggles, each passing its new state to [askIfOn]. */
@Composable
internal fun NotificationSettingsAlertsContent(model: AppModel) {
    // Every alert here defaults to on. Each change, on or off, goes to askIfOn.
    Toggle("New grades", "gradeAlertsOn", true, false) { askIfOn(model, it) }
    Toggle("Messages from teachers", "messageAlertsOn", default = true) { askIfOn(model, it) }
    Toggle("New materials in your classes", "materialAlertsOn", default = true) { askIfOn(model, it) }
    Toggle("Signed out of Schoology", "signedOutAlertOn", default = true) { askIfOn(model, it) }
}
