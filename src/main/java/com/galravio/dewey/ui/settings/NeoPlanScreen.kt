package com.galravio.dewey.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Token
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

@Composable
fun NeoPlanScreen() {
    val m = model
    // Read so that prefs changes recompose this screen.
    Prefs.revision.intValue
    // Seeded once from NeoPlanClient.connected and kept by remember, so later changes there are
    // not picked up; the save and delete handlers update this copy themselves.
    var connected by remember { mutableStateOf(NeoPlanClient.connected) }
    var draft by remember { mutableStateOf("") }
    var tokenError by remember { mutableStateOf<String?>(null) }
    var syncing by remember { mutableStateOf(false) }
    // Shared by every card. Clip comes before background so the fill takes the rounded corners;
    // each card appends its own padding, which lands inside the fill.
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(Theme.Radius.card)).background(C.card)
    DetailScaffold("neo-plan") { pad ->
        ScrollPage(padding = pad, spacing = Theme.Space.l) {
            // Info pipeline.
            Column(card.padding(vertical = Theme.Space.m, horizontal = Theme.Space.m), Arrangement.spacedBy(Theme.Space.s)) {
                Text(I18n.t("neo-plan.pipeline.what"), style = Theme.body, color = C.secondary)
                SyncLine(Icons.Default.Token, I18n.t("neo-plan.sync.token"))
                SyncLine(Icons.Default.Event, I18n.t("neo-plan.sync.courses"))
                SyncLine(Icons.Default.School, I18n.t("neo-plan.sync.assignments"))
                SyncLine(Icons.Default.Refresh, I18n.t("neo-plan.sync.frequency"), dim = true)
            }

            // Permissions.
            Column(card.padding(vertical = Theme.Space.m, horizontal = Theme.Space.m), Arrangement.spacedBy(Theme.Space.s)) {
                Numbered(1, I18n.t("neo-plan.perm.step1"))
                Numbered(2, I18n.t("neo-plan.perm.step2"))
                Numbered(3, I18n.t("neo-plan.perm.step3"))
                Numbered(4, I18n.t("neo-plan.perm.step4"))
            }

            // Token status + paste entry.
            Column(card.padding(vertical = Theme.Space.m, horizontal = Theme.Space.m), Arrangement.spacedBy(Theme.Space.m)) {
                SettingsRow(
                    title = I18n.t("neo-plan.connected"),
                    subtitle = if (connected) I18n.t("neo-plan.token.saved") else I18n.t("neo-plan.token.missing"),
                    icon = if (connected) Icons.Default.CheckCircle else Icons.Default.ErrorOutline,
                    iconTint = if (connected) C.accent else C.tertiary,
                )
                Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
                    Heading(I18n.t("neo-plan.token.label"))
                    TextField(
                        value = draft,
                        onValueChange = {
                            draft = it
                            if (tokenError != null) tokenError = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                if (tokenError != null) 1.5.dp else 1.dp,
                                if (tokenError != null) C.tertiary else C.border,
                                RoundedCornerShape(Theme.Radius.card),
                            ),
                        placeholder = { Text(I18n.t("neo-plan.token.placeholder"), color = C.tertiary, style = Theme.body) },
                        textStyle = Theme.body,
                        isError = tokenError != null,
                        shape = RoundedCornerShape(Theme.Radius.card),
                        singleLine = true,
                        colors = pillFieldColors(),
                    )
                    if (tokenError != null) {
                        Text(I18n.t("neo-plan.token.error"), style = Theme.caption, color = C.tertiary)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
                        // Blank or whitespace-only drafts cannot be saved, and saving stays
                        // disabled while a refresh started here is still running.
                        DeweyButton(
                            I18n.t("neo-plan.token.save"),
                            modifier = Modifier.weight(1f),
                            enabled = draft.isNotBlank() && !syncing,
                        ) {
                            // The token is stored before the refresh is requested, so the refresh
                            // runs after the new token is in place.
                            NeoPlanClient.saveToken(draft)
                            // Marked connected as soon as the token is stored, without waiting for
                            // the refresh result.
                            connected = true
                            // Clearing the draft disables Save again and leaves the pasted token
                            // out of the field.
                            draft = ""
                            // Re-set an unchanged value to nudge the model.
                            m.setShowFab(m.showFab.value)
                            // Only the refresh callback sets this back to false, so Save stays
                            // disabled until that callback runs.
                            syncing = true
                            NeoPlanClient.refresh(force = true) {
                                syncing = false
                                m.toast(I18n.t("neo-plan.token.save") + " ✓")
                            }
                        }
                        DeweyButton(
                            I18n.t("neo-plan.token.delete"),
                            modifier = Modifier.weight(1f),
                            variant = DeweyButtonVariant.Secondary,
                            enabled = connected,
                        ) {
                            // Enabled only while connected. The local flags are reset here because
                            // connected is not re-read from the client.
                            NeoPlanClient.clear()
                            connected = false
                            tokenError = null
                            // Same nudge as after saving, so the model sees the cleared token.
                            m.setShowFab(m.showFab.value)
                        }
                    }
                }
            }

            // How to get your token.
            Column(card.padding(vertical = Theme.Space.m, horizontal = Theme.Space.m), Arrangement.spacedBy(Theme.Space.l)) {
                Part(I18n.t("neo-plan.create.h"), I18n.t("neo-plan.create.p1"))
                Part(I18n.t("neo-plan.link.h"), I18n.t("neo-plan.link.p1"))
                Part(I18n.t("neo-plan.find.h"), I18n.t("neo-plan.find.p1"))
            }
        }
    }
}

@Composable
private fun Part(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
        Heading(title)
        Text(body, style = Theme.body, color = C.text)
    }
}

@Composable
private fun SyncLine(icon: ImageVector, text: String, dim: Boolean = false) {
    // Top alignment keeps the icon beside the first line when the text wraps; weight(1f) makes the
    // text wrap instead of pushing past the row.
    Row(Modifier.padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, tint = if (dim) C.tertiary else C.accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Theme.Space.s))
        Text(text, style = Theme.subhead, color = if (dim) C.secondary else C.text,
            modifier = Modifier.weight(1f))
    }
}

@Composable
private fun Numbered(n: Int, text: String) {
    Row {
        // The number sits in its own Text, so wrapped step text stays indented past it.
        Text("$n.", style = Theme.subhead, color = C.secondary)
        Spacer(Modifier.width(Theme.Space.s))
        Text(text, style = Theme.subhead, color = C.text)
    }
}

@Composable
private fun Heading(text: String) {
    Text(
        text.uppercase(),
        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp),
        color = C.secondary,
        modifier = Modifier.semantics { heading() },
    )
}
