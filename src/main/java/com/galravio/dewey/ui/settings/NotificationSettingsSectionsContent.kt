package com.galravio.dewey.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel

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
