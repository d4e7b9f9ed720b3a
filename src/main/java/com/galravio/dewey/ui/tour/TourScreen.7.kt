package com.galravio.dewey.ui.tour

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// MARK: - neo-plan (optional)

/** Optional step: connect neo-plan so Dewey and the extension stay in step.
 *  Skippable. */
@Composable
private fun NeoPlanCard(onConnect: () -> Unit) {
    // Read once per composition. The card shows either the connected badge or the connect button,
    // never both.
    val connected = NeoPlanClient.connected
    CardLayout(
        title = "Using neo-plan?",
        lede = "If you also use the Dewey extension on a computer with neo-plan, connect it here and both stay in step.",
        art = { BrandMark("neo-plan", "person.crop.circle.fill", BrandMarkStyle.Solid) },
        details = {
            Point(
                icon = Icons.Outlined.Sync,
                title = "What syncs",
                detail = "New work, Done, Studied, Turned in and the type (HW, Test, Task, CW). Never your password, grades or messages.",
            )
            Point(
                icon = Icons.Outlined.PersonOutline,
                title = "Optional",
                detail = "Dewey works fully without it. No neo-plan account? Skip this.",
            )

            if (connected) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the text beside it says the same
                    // thing, so screen readers announce the state only once.
                    Icon(
                        Icons.Filled.CheckCircle, null,
                        Modifier.size(18.dp), tint = C.good,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "neo-plan is connected",
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = C.good,
                    )
                }
            } else {
                // The button does not connect by itself. It hands off to the caller's onConnect,
                // which starts the scan.
                OutlinedButton(onClick = onConnect, modifier = Modifier.fillMaxWidth()) {
                    Text("Connect with a scan")
                }
                // Shown only while not connected, so users who skip still know where to connect
                // later.
                Text(
                    "Not using it? Tap Done. It's always in Settings → Help → neo-plan.",
                    style = Theme.footnote, color = C.secondary,
                )
            }
        },
    )
}
