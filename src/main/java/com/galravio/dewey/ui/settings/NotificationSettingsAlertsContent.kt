package com.galravio.dewey.ui.settings

import androidx.compose.runtime.Composable
import com.galravio.dewey.AppModel

/** The "Alerts" section's toggles, each passing its new state to [askIfOn]. */
@Composable
internal fun NotificationSettingsAlertsContent(model: AppModel) {
    // Every alert here defaults to on. Each change, on or off, goes to askIfOn.
    Toggle("New grades", "gradeAlertsOn", true, false) { askIfOn(model, it) }
    Toggle("Messages from teachers", "messageAlertsOn", default = true) { askIfOn(model, it) }
    Toggle("New materials in your classes", "materialAlertsOn", default = true) { askIfOn(model, it) }
    Toggle("Signed out of Schoology", "signedOutAlertOn", default = true) { askIfOn(model, it) }
}
