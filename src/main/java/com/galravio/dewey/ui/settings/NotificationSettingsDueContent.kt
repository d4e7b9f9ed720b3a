package com.galravio.dewey.ui.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders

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
