package com.galravio.dewey.ui.tour

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.ui.settings.AppearancePicker
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import kotlinx.coroutines.launch

// ── Card 8 — Turn on reminders. ───────────

@Composable
private fun SettingsCard(model: AppModel) {
    // Appearance chooser plus the notification ask.
    val scope = rememberCoroutineScope()
    // Whether reminders are currently permitted; checked once and updated after the ask.
    val allowed = remember { mutableStateOf(Reminders.permitted()) }
    CardLayout(
        title = "Settings",
        lede = "Set these two now, or later from the gear on To Do, Grades, Inbox or Classes.",
        art = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Theme.Space.l)) {
                // Each section spaces its heading from its control by Theme.Space.s, while the
                // outer column separates the two sections by Theme.Space.l.
                Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
                    Text("Appearance", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                    AppearancePicker()
                }
                Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
                    Text("Reminders", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                    // Reminders.permitted() is read only once, when this card enters composition.
                    // After that, allowed changes only through enableReminders, so a permission
                    // change made elsewhere shows here only once the card is recreated. The ask
                    // runs in a scope tied to this card, so it is cancelled if the card leaves
                    // composition.
                    if (allowed.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon has no content description because the text beside it
                            // carries the same meaning for screen readers.
                            Icon(Icons.Filled.CheckCircle, null, tint = C.good, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Notifications are on", style = Theme.subhead, color = C.good)
                        }
                    } else OutlinedButton(
                        onClick = { scope.launch { enableReminders(model, allowed) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Turn on notifications") }
                }
            }
        },
        details = {
            ComplianceSection(
                title = "How these work",
                items = listOf(
                    "Appearance sets the default look — light, dark, or high-contrast.",
                    "Tap Turn on notifications to allow reminders. If you skip this, Dewey never nags.",
                    "You can change both anytime from the gear icon in the top bar.",
                ),
            )
        },
    )
}
