/*
 * Runs a pretend week on a separate practice AppModel and provides a mock submission page and a
 * placeholder tab for it. PracticeScreen calls Practice.begin, boots the practice model, then
 * starts the Coach script over MainScreen and CoachOverlay, which read the practice model and its
 * own Nav. When the script finishes, the practice engine is destroyed, Practice.end is called, and
 * the widget and reminders are rebuilt from the real model. PracticeDropbox records a submitted
 * assignment id in Practice.submitted. Closing the dropbox asks the model to recheck that item.
 */
package com.galravio.dewey.ui.tour

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Practice
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.LocalModel
import com.galravio.dewey.ui.LocalNav
import com.galravio.dewey.ui.MainScreen
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.widget.WidgetBridge
import kotlinx.coroutines.delay

@Composable
fun PracticeScreen(real: AppModel, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Stays null until the practice model has booted and refreshed its to-do list; while null,
    // only the spinner is drawn.
    var practice by remember { mutableStateOf<AppModel?>(null) }

    // Keyed on Unit, so this setup runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        Practice.begin()
        val p = AppModel.practice(ctx)
        p.boot(); p.refreshTodo(); practice = p
        // Assigning practice above triggers the recomposition that replaces the spinner with
        // MainScreen; this pause lets it happen before the script starts.
        delay(400)
        // Finish callback order: tear down the practice engine and end Practice first, then
        // republish the widget and reschedule reminders from the real model, and only then hand
        // control back through onDone.
        Coach.start(TourScript.all) {
            p.engine.destroy(); Practice.end()
            WidgetBridge.publish(real)
            Reminders.schedule(real.todoItems(), real.courses)
            onDone()
        }
    }

    Box(Modifier.fillMaxSize().background(c.background), contentAlignment = Alignment.TopStart) {
        val p = practice
        if (p == null) {
            CircularProgressIndicator(color = c.accent, modifier = Modifier.align(Alignment.Center))
        } else {
            // Keyed on p, so the practice Nav survives recomposition and is rebuilt only if a
            // different practice model is assigned.
            val nav = remember(p) { Nav(p) }
            // Restarts whenever Coach.jump changes. A jump closes any open sheet, empties the
            // target tab's back stack and selects that tab.
            LaunchedEffect(Coach.jump) {
                // Zero means no jump has been requested, so the first run after Nav is created
                // changes nothing.
                if (Coach.jump == 0) return@LaunchedEffect
                nav.sheet = null; nav.stacks[Coach.jumpTab].clear(); nav.tab = Coach.jumpTab
            }
            // Back presses are swallowed while the practice week runs.
            BackHandler {}
            // MainScreen and CoachOverlay read the practice model and practice Nav from these
            // locals, not the real ones.
            CompositionLocalProvider(LocalModel provides p, LocalNav provides nav) {
                MainScreen()
                // Declared after MainScreen inside the Box, so the overlay draws on top of it.
                CoachOverlay(p)
            }
        }
    }
}

@Composable
fun PracticeDropbox(target: SheetTarget, model: AppModel, onClose: () -> Unit) {
    var sent by remember { mutableStateOf(false) }
    // Shared by the back gesture, the Close button and the Done button. The assignment is
    // rechecked after onClose only when the target has an id.
    val close: () -> Unit = {
        onClose()
        target.assignmentId?.let { model.recheckAfterSheet(it) }
    }
    BackHandler(onBack = close)
    // Falls back to "Assignment" when the target has no id or the model has no item for it.
    val title = target.assignmentId?.let { model.item(it)?.title } ?: "Assignment"

    Column(
        Modifier.fillMaxSize().background(c.background).statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().background(c.card).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            TextButton(onClick = close) { Text("← Close") }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Schoology", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                Text("pretend page", style = Theme.caption, color = c.secondary)
            }
            // Offsets the Close button on the left, so the weighted title column sits roughly
            // centred in the bar.
            Spacer(Modifier.width(72.dp))
        }
        Column(
            Modifier.padding(Theme.Space.l),
            verticalArrangement = Arrangement.spacedBy(Theme.Space.l), horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.clip(CircleShape).background(c.accentSoft)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.TheaterComedy, null, Modifier.size(16.dp), tint = c.accent)
                Spacer(Modifier.width(6.dp))
                Text("Pretend page · nothing is sent",
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = c.accent)
            }
            Text(title, style = Theme.title, color = c.text)
            Card(padding = Theme.Space.l) {
                Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.m), horizontalAlignment = Alignment.Start) {
                    Text("Submit Assignment", style = Theme.headline, color = c.text)
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(Theme.Radius.tag))
                            .background(c.background).padding(Theme.Space.m),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Description, null, Modifier.size(18.dp), tint = c.secondary)
                        Spacer(Modifier.width(Theme.Space.s))
                        Text("my-lab-report.pdf", style = Theme.subhead, color = c.text, modifier = Modifier.weight(1f))
                        Text("Attached", style = Theme.footnote, color = c.secondary)
                    }
                    // Local state only, so the page shows Submit again if it leaves composition
                    // and returns.
                    if (sent) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Verified, null, Modifier.size(20.dp), tint = c.good)
                            Spacer(Modifier.width(6.dp))
                            Text("Submitted", style = Theme.headline, color = c.good)
                        }
                        WideButton("Done", primary = false, modifier = Modifier.coachTarget("dropbox.done"), onClick = close)
                    } else {
                        // The id is added only if it is not already present, so repeated submits
                        // leave one entry. With a null id nothing is recorded, but the page still
                        // switches to Submitted.
                        WideButton("Submit", modifier = Modifier.coachTarget("dropbox.submit"), onClick = {
                            target.assignmentId?.let { if (it !in Practice.submitted) Practice.submitted += it }
                            sent = true
                        })
                    }
                }
            }
        }
    }
}

@Composable
fun PracticeSchoologyTab() {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("The full Schoology website isn't part of the pretend week.",
            style = Theme.subhead, color = c.secondary, textAlign = TextAlign.Center)
    }
}
