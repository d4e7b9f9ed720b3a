package com.galravio.dewey.ui.assignment

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.LabeledCard
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.widget.WidgetBridge
import com.galravio.dewey.widget.WidgetBridge.Window
import com.galravio.dewey.ui.todo.ProgressChips

// The progress card: the item's status, the countdown notification switch
// and any countdown error.
@Composable
fun ProgressCard(id: String) {
    val model = model
    // With no item for this id, nothing is drawn, not even the card label.
    val item = model.item(id) ?: return
    // Seeded once from WidgetBridge.isCounting(id). Without remember keys it is not re-read on
    // later recompositions, so only this switch changes it afterwards.
    var counting by remember { mutableStateOf(WidgetBridge.isCounting(id)) }
    var countdownError by remember { mutableStateOf<String?>(null) }
    LabeledCard("YOUR STATUS") {
        ProgressChips(
            progress = model.progress(item),
            exam = item.isExam,
            onPick = remember(model, item) { { p: AppModel.Progress -> model.setProgress(item, p) } },
        )
        Spacer(Modifier.size(8.dp))
        // Explains who can see the chosen status.
        Text(
            if (item.submitted) "Schoology also shows it submitted."
            else "Only you see this. Turned in means you handed it in, on paper or another site.",
            color = C.secondary,
            style = Theme.footnote,
        )

        // The countdown row shows while counting, or while there is a
        // countdown window and the item isn't finished.
        val window = WidgetBridge.countdownWindow(item.due)
        // Checking counting first keeps the row visible after the window closes or the item is
        // finished, so a running countdown can still be turned off.
        if (counting || (window != Window.None && !model.isFinished(item))) {
            Spacer(Modifier.size(8.dp))
            Divider()
            Row(
                Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Countdown notification",
                        color = C.text,
                        style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                    )
                    Text(
                        when {
                            // Once counting, the opening time no longer matters, so the general
                            // description shows instead.
                            window is Window.Opens && !counting ->
                                "Available from ${Fmt.dayTime(window.at)}, " +
                                    "12 hours before it's due."
                            else -> "Shows the time left in your notifications. " +
                                "Ends when you mark it done."
                        },
                        color = C.secondary,
                        style = Theme.footnote,
                    )
                }
                Switch(
                    checked = counting,
                    onCheckedChange = remember(model, id, item) {
                        { on: Boolean ->
                            countdownError = null
                            // The old error is cleared before every toggle, so a message from an
                            // earlier failed start never outlives the next attempt.
                            if (on) {
                                val err = WidgetBridge.startCountdown(model, item)
                                // The switch stays on only when startCountdown returns no error. A
                                // failed start leaves it off and shows the returned message below.
                                counting = err == null
                                countdownError = err
                            } else {
                                // The switch flips off before stopCountdown runs, whatever that
                                // call does.
                                counting = false
                                WidgetBridge.stopCountdown(model.context, id)
                            }
                        }
                    },
                    // Can always be turned off; can be turned on while the window is open.
                    enabled = counting || window == Window.Open,
                    colors = SwitchDefaults.colors(checkedTrackColor = C.accent),
                )
            }
            // Shows why the countdown couldn't start.
            countdownError?.let {
                Text(it, color = C.late, style = Theme.footnote)
            }
        }
    }
}
