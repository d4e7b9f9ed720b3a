package com.galravio.dewey.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.SettingsPage
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.coachTarget

/**
 * Only notifications opens a page; appearance is chosen inline with its picker.
 */
@Composable
private fun ColumnScope.NotificationsAndAppearanceRows(notificationsOn: Boolean, nav: Nav) {
    // Detail reflects only the notificationsOn passed in; it changes when the caller recomposes
    // with a new value.
    PageRow(
        Icons.Outlined.Notifications, 3, "Notifications",
        detail = if (notificationsOn) "On" else "Off",
        danger = false,
        modifier = Modifier.coachTarget("settings.notifications"),
        onClick = { nav.push(Route.SettingsPage(SettingsPage.NOTIFICATIONS)) },
    )
    Divider()
    // coachTarget comes before padding, so the tour highlight spans the full padded width, not
    // just the content.
    Column(
        modifier = Modifier.fillMaxWidth().coachTarget("settings.appearance").padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconSquare(Icons.Outlined.Contrast, 2)
            Spacer(Modifier.width(12.dp))
            Text("Appearance", style = Theme.body, color = C.text)
        }
        // The picker shares the column with the header, so one coach target covers both.
        AppearancePicker()
    }
}
