/*
 * Builds the settings page for the optional neo-plan link. It has a status card when connected,
 * fixed explanatory text, and a token entry form when not connected. NeoPlanScreen remembers four
 * pieces of state and hands them to NeoPlanScreenColumnContent. That class's invoke draws the
 * column, and its connect and syncNow write to NeoPlanClient and launch model.syncNeoPlan on
 * model.scope. Disconnect, connect and each finished sync bump Prefs.revision, which NeoPlanScreen
 * reads so the whole screen recomposes and rereads values such as NeoPlanStatus.text(). Part,
 * SyncLine, Numbered and Heading give the repeated text layouts.
 */
package com.galravio.dewey.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galravio.dewey.AppModel
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C as c

import kotlinx.coroutines.launch

/**
 * The neo-plan settings page; its body is [NeoPlanScreenColumnContent], over the state kept here.
 */
@Composable
fun NeoPlanScreen() {
    val model = model
    // Read so that prefs changes recompose this screen.
    Prefs.revision.intValue
    // Seeded once from NeoPlanClient.connected because remember has no keys; after that only
    // connect and Disconnect on this screen change it.
    val connected = remember { mutableStateOf(NeoPlanClient.connected) }
    // Raw text being typed into the field, not the saved token; connect clears it after a
    // successful save.
    val token = remember { mutableStateOf("") }
    // Null means no message; connect sets it when the format check fails and clears it on success,
    // and typing alone leaves it as is.
    val tokenError = remember { mutableStateOf<String?>(null) }
    // Set while a manual sync runs; it blocks a second tap and switches the button label.
    val syncing = remember { mutableStateOf(false) }
    // Clip comes before background so the fill follows the rounded corners; each card reuses this
    // chain.
    val box = Modifier.fillMaxWidth().clip(RoundedCornerShape(Theme.Radius.card)).background(c.card)
    DetailScaffold("neo-plan") { pad ->
        ScrollPage(padding = pad, spacing = Theme.Space.l) {
            // with(...) brings the class's ColumnScope extension into scope, so invoke runs on
            // ScrollPage's column receiver. A new instance per recomposition costs little, since
            // it only holds references to the remembered states.
            with(NeoPlanScreenColumnContent(box, connected, model, syncing, token, tokenError)) { invoke() }
        }
    }
}

/**
 * Holds no state of its own; every field is a reference passed in by NeoPlanScreen, so writes here
 * update that screen's remembered values.
 */
private class NeoPlanScreenColumnContent(
  private val box: Modifier,
  private val connected: MutableState<Boolean>,
  private val model: AppModel,
  private val syncing: MutableState<Boolean>,
  private val token: MutableState<String>,
  private val tokenError: MutableState<String?>,
) {
  @Composable
  fun ColumnScope.invoke() {
    // ── Connection card ──
    if (connected.value) {
      // Shown only while connected; the Connect form further down has the opposite condition, so
      // exactly one of the two appears.
      Column(
        Modifier.then(box).padding(Theme.Space.m),
        verticalArrangement = Arrangement.spacedBy(Theme.Space.m),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(
            Icons.Outlined.CheckCircle, null,
            tint = c.good, modifier = Modifier.size(18.dp),
          )
          Spacer(Modifier.width(6.dp))
          Text(
            NeoPlanStatus.text(), style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
            color = c.good,
          )
        }
        Row {
          // weight(1f) takes the spare width, pushing the masked token to the row's end.
          Text("Token", style = Theme.subhead, color = c.text, modifier = Modifier.weight(1f))
          Text(
            NeoPlanClient.mask(NeoPlanClient.token),
            style = Theme.subhead, color = c.secondary,
          )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Tapping during a sync still calls syncNow, which returns at once; only the label shows
          // the difference.
          PillButton(
            if (syncing.value) "Syncing…" else "Sync now",
          ) { syncNow() }
          Spacer(Modifier.weight(1f))
          // Clears the client token and flips the local flag so the Connect form returns; the
          // revision bump recomposes the screen.
          PillButton("Disconnect", c.late) {
            NeoPlanClient.token = null
            connected.value = false
            Prefs.revision.intValue++
          }
        }
      }
    }

    Text(
      "Optional. Dewey works fully without it.",
      style = Theme.subhead, color = c.secondary,
    )
    Part(
      "What it is",
      "A planner website (neo-plan.vercel.app) that lays your week out as a board, one column " +
        "per class. Dewey can fill it from Schoology for you.",
    )
    Part(
      "Who it's for",
      "People who already plan in neo-plan, or want one board shared between this phone and a " +
        "computer with the Dewey extension. If you don't have an account, skip this.",
    )

    Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
      Heading("What Dewey syncs")
      Column(Modifier.then(box).padding(horizontal = Theme.Space.m)) {
        SyncLine(
          Icons.Outlined.Add,
          "New work from your To Do goes onto the board.",
        )
        SyncLine(
          Icons.Outlined.Check,
          "Done, Studied and Turned in, both ways. The newer change wins.",
        )
        SyncLine(
          Icons.Outlined.Check,
          "Submitted on Schoology clears it from the board.",
        )
        SyncLine(Icons.Outlined.Check, "Type: HW, Test, Task or Classwork.")
        SyncLine(
          Icons.Outlined.Remove,
          "Never your Schoology password, grades or messages.",
          dim = true,
        )
      }
    }

    if (!connected.value) {
      Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
        Heading("Connect")
        Column(Modifier.then(box).padding(Theme.Space.m),
          verticalArrangement = Arrangement.spacedBy(Theme.Space.m)) {
          Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Numbered(1, "Sign in at neo-plan.vercel.app.")
            Numbered(2, "Open Settings and make an extension token.")
            Numbered(3, "Copy it (it starts with np_) and paste it here.")
          }
          Box(
            Modifier.fillMaxWidth()
              .border(1.dp, c.border, RoundedCornerShape(Theme.Radius.card))
              .padding(10.dp),
          ) {
            // BasicTextField has no placeholder, so this hint is drawn first in the Box and the
            // field stacks over it, only while the text is empty.
            if (token.value.isEmpty())
              Text("np_…", style = Theme.subhead, color = c.tertiary)
            BasicTextField(
              token.value,
              { token.value = it },
              textStyle = Theme.subhead.copy(color = c.text),
              cursorBrush = SolidColor(c.accent),
              singleLine = true,
              visualTransformation = PasswordVisualTransformation(),
              modifier = Modifier.fillMaxWidth(),
            )
          }
          tokenError.value?.let { err ->
            Text(
              err, style = Theme.footnote,
              color = c.late,
            )
          }
          // Enabled on untrimmed text, so input of only spaces enables it, but connect trims and
          // then returns without change.
          WideButton(
            "Connect", enabled = token.value.isNotEmpty(),
          ) { connect() }
          Text(
            "The token is kept encrypted on this phone.",
            style = Theme.caption, color = c.tertiary,
          )
        }
      }
    }
  }

  /**
   * The early return and setting the flag before launch keep repeated taps from starting
   * overlapping syncs. The bump after syncNeoPlan lets the status text refresh.
   */
  private fun syncNow() {
    if (syncing.value) return
    syncing.value = true
    model.scope.launch {
      model.syncNeoPlan()
      syncing.value = false
      Prefs.revision.intValue++
    }
  }

  /**
   * Trims first, so "  np_x " is checked and saved as "np_x". A rejected token stays in the field
   * with the error shown. On success the token is saved, the field and error are cleared and the
   * card is shown. Then a first sync starts, which does not set syncing.
   */
  private fun connect() {
    val t = token.value.trim()
    if (t.isEmpty()) return
    if (!NeoPlanClient.validToken(t)) {
      tokenError.value = "That doesn't look like a neo-plan token (np_…)."
      return
    }
    NeoPlanClient.token = t
    token.value = ""
    tokenError.value = null
    connected.value = true
    // Bumped before the sync so the connected card appears at once rather than after the sync
    // returns.
    Prefs.revision.intValue++
    model.scope.launch {
      model.syncNeoPlan()
      // Second bump after the sync so the status text reflects its result.
      Prefs.revision.intValue++
    }
  }
}

/** Syncs NeoPlan and clears the in-flight syncing flag. */
private suspend fun runNeoPlanSync(model: AppModel, syncing: MutableState<Boolean>) {
    model.syncNeoPlan()
    // Reached only after syncNeoPlan returns normally, so the flag stays true for the whole sync.
    syncing.value = false
}

/** Syncs NeoPlan. */
private suspend fun syncNeoPlanOnce(model: AppModel) {
    model.syncNeoPlan()
}

@Composable
private fun Part(title: String, body: String) {
    // Heading above its body text, spaced like the other sections.
    Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
        Heading(title)
        Text(body, style = Theme.body, color = c.text)
    }
}

@Composable
private fun SyncLine(icon: ImageVector, text: String, dim: Boolean = false) {
    // Top alignment keeps the icon beside the first line when the text wraps; weight(1f) gives the
    // text the remaining width.
    Row(Modifier.padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
        // dim greys both icon and text, used for the line listing what is never synced.
        Icon(icon, null, tint = if (dim) c.tertiary else c.accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Theme.Space.s))
        Text(text, style = Theme.subhead, color = if (dim) c.secondary else c.text,
            modifier = Modifier.weight(1f))
    }
}

@Composable
private fun Numbered(n: Int, text: String) {
    Row {
        // The number is written with a trailing dot, so n = 2 shows "2.".
        Text("$n.", style = Theme.subhead, color = c.secondary)
        Spacer(Modifier.width(Theme.Space.s))
        Text(text, style = Theme.subhead, color = c.text)
    }
}

@Composable
private fun Heading(text: String) {
    // Shown in capitals, e.g. "Connect" becomes "CONNECT". The heading semantics let accessibility
    // services jump between sections.
    Text(
        text.uppercase(),
        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp),
        color = c.secondary,
        modifier = Modifier.semantics { heading() },
    )
}
