package com.galravio.dewey.ui.assignment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.ui.LabeledCard
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.classes.AttachmentRow
import com.galravio.dewey.ui.classes.OpenTarget
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

@Composable
internal fun Instructions(a: Assignment) {
    // Read here because CompositionLocal values can only be read during composition, not inside
    // the click handlers below.
    val nav = nav; val ctx = LocalContext.current
    val md = a.instructionsMd.orEmpty().trim()
    // Shows nothing when there is neither text nor an attachment; whitespace-only instructions
    // count as empty after the trim.
    if (md.isEmpty() && a.attachments.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(top = Theme.Space.s),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Instructions", style = Theme.headline, color = C.text,
            modifier = Modifier.semantics { heading() })
        if (md.isNotEmpty()) MarkdownText(md) { u -> nav.openLink(ctx, u) }
        // File/link cards: files open in the viewer, web targets as links.
        for (at in a.attachments) AttachmentRow(at.title, at.url) { t ->
            when (t) { is OpenTarget.FileOpen -> nav.setFile(t.f)
                is OpenTarget.Web -> nav.openLink(ctx, t.url) } }
    }
}

/* Segmented picker for the item's type; labelled for NeoPlan when it is connected. */
@Composable
internal fun TypeSwitch(id: String) {
    // Renders nothing if no item exists for this id.
    val model = model; val it = model.item(id) ?: return
    LabeledCard(if (NeoPlanClient.connected) "IN NEO-PLAN AS" else "TYPE") {
        SingleChoiceSegmentedButtonRow(
            Modifier.fillMaxWidth(),
        ) {
            val kinds = Kind.entries
            // itemShape needs each button's index and the total count so only the outer ends get
            // rounded corners, e.g. index 0 of 3 rounds the left end.
            kinds.forEachIndexed { i, k ->
                SegmentedButton(
                    selected = it.kind == k,
                    onClick = { model.setKind(it, k) },
                    shape = SegmentedButtonDefaults.itemShape(i, kinds.size),
                ) { Text(k.label) }
            }
        }
    }
}
