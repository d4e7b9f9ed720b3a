/*
 * Renders a help page that explains each assignment status as rungs of a ladder, plus a
 * dismissible tip card that links to it. StatusGuideScreen places statusGuideContent in a
 * scrolling page inside the scaffold's padding. That content stacks GuideStep rows, indented
 * Branch cards and one explanatory card. Each GuideStep pairs a GuideMark, drawn from its
 * GuideKind, with a title and a detail line. StatusTip picks its wording from a TipKind and only
 * reports taps through onGuide and onClose, so the caller owns navigation and dismissal.
 */
package com.galravio.dewey.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

/** The status ladder, explained in one place. */
@Composable
fun StatusGuideScreen() = DetailScaffold(title = "How statuses work") { pad ->
    // Icons carry the story beside the words, so color is never the only cue.
    // The steps go in one scrolling column inside the bars' padding.
    ScrollPage(pad, spacing = Theme.Space.l, content = statusGuideContent)
}

/** Content of the status guide page: one step per status, plus a note on paper work. */
internal val statusGuideContent: @Composable ColumnScope.() -> Unit = {
    GuideStep(GuideKind.TODO, "To do", "Not finished yet.")
    GuideStep(
        GuideKind.DONE,
        "Done",
        "You finished it. Nothing is handed in yet. \u201cDone \u00b7 not submitted yet\u201d means it still needs Submit on Schoology."
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(Theme.Space.s)
    ) {
        // This step and its two branches share a nested column with small spacing, so they read as
        // one group while the page's larger spacing still separates them from the other rungs.
        GuideStep(GuideKind.TURNED_IN, "Turned in", "Your teacher has it. Two kinds:")
        // Each Branch renders as one line, for example "Submitted on Schoology: the dropbox has
        // your file…", with the part before the colon in bold.
        Branch(
            "Submitted on Schoology",
            "the dropbox has your file. Dewey says this only when Schoology does."
        )
        Branch(
            "Turned in · not on Schoology",
            "you tapped Turn in because it went in on paper, on a lab site or in class."
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.Radius.card))
            .background(C.card)
            .padding(Theme.Space.m),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The card reuses the same clip, background and radius as the Branch cards, so the page
        // keeps one card look.
        Text(
            "Why paper work is never \u201cmissing\u201d",
            color = C.text,
            style = Theme.subhead.copy(
                fontWeight = FontWeight.SemiBold
            )
        )
        Text(
            "Schoology only knows about its own dropbox. Paper, lab sites and Google Assignments look \u201cnot submitted\u201d there even after you hand them in, and some teachers grade paper even when there's a dropbox. Dewey shows them late until you tap Turn in, never missing.",
            color = C.secondary,
            style = Theme.footnote
        )
    }
    GuideStep(
        GuideKind.STUDIED,
        "Tests: Studied",
        "Tests aren't turned in. Tick Studied when you're ready and the night-before reminder stops."
    )
    GuideStep(
        GuideKind.UNDO,
        "Changed your mind?",
        "Tap the circle again, or Undo on a turned-in row. Press and hold a row to pick any status."
    )
}

/** An earlier text of the ladder, naming states the app doesn't have; not shown. */
@Composable
private fun StatusGuideDraft() = Column {
    // Icons carry the story beside the words, so color is never the only cue.
    GuideStep(GuideKind.TODO, "Not yet", "Open, with nothing started.")
    GuideStep(GuideKind.DONE, "Done", "Finished for you — to study, to review, to skim once. It stays yours: reminders stop, turn-in status does not change.")
    GuideStep(GuideKind.TURNED_IN, "Turned in", "Handed in, one of two ways.")
    Branch("Turned in \u00B7 on Schoology", "submitted through a Schoology dropbox.")
    Branch("Turned in \u00B7 not on Schoology", "on paper, on a site like IXL or IVP, or in class.")
    GuideStep(GuideKind.TURNED_IN, "Turned in \u00B7 graded", "Back from the teacher.")
    Branch("on Schoology", "return confirmed from Schoology.")
    Branch("not on Schoology", "on paper, on a site like IXL or IVP, or in class.")
    GuideStep(
        kind = GuideKind.STUDIED,
        title = "Studied",
        detail = "Turned off for ever, like turning in. Your name for the night: recorded for you, shown on nothing else, usable for photos.",
    )
    GuideStep(
        kind = GuideKind.UNDO,
        title = "One tap back a step",
        detail = "Mis-tapped something on purpose? Back from In progress to Not yet, or back from Done to In progress — any from In progress, or from Done. Graded and Studied stand.",
    )
    Text(
        text = "Dewey never ticks Submitted on Schoology by its own guess — only when Schoology does, or one of your own taps does. Tests can't be turned in, so they have no Turned in branch.",
        color = C.secondary,
        style = Theme.footnote,
    )
}

/** Shared composable lambda of the status guide that takes the page padding. */
internal val notSubmittedCaption: @Composable (PaddingValues) -> Unit = { _ ->
    Text(
        text = "Done \u00b7 not submitted yet",
        color = C.good,
        style = Theme.caption,
    )
}

/**
 * Draws one rung: the mark sits at the top left, and the title and detail stack to its right. Row
 * spacing Theme.Space.m sets the gap that Branch's indent has to match.
 */
@Composable
private fun GuideStep(kind: GuideKind, title: String, detail: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Theme.Space.m),
        // One focus stop per rung — the title says which one, the mark shows it.
        modifier = Modifier.semantics(mergeDescendants = true) { },
    ) {
        // GuideMark always takes a 24dp box, so titles line up no matter which kind is drawn.
        GuideMark(kind)
        // The 2dp gap keeps the title and detail close together, as one unit under the rung's
        // single focus stop.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = C.text, style = Theme.body.copy(fontWeight = FontWeight.SemiBold))
            Text(detail, color = C.secondary, style = Theme.footnote)
        }
    }
}

/**
 * Renders a sub-case under a step. The start padding of 24dp + Theme.Space.m equals the mark's
 * width plus GuideStep's row spacing, so each branch card starts in line with the step titles
 * above it. If either size changes, this indent must change too.
 */
@Composable
private fun Branch(situation: String, result: String) = Text(
    text = buildAnnotatedString {
        // Only the situation gets the bold, colored span.
        withStyle(SpanStyle(color = C.good, fontWeight = FontWeight.Bold)) { append(situation) }
        // The ": " separator is added here, so callers pass the result text without it.
        withStyle(SpanStyle(color = C.text)) { append(": $result") }
    },
    modifier = Modifier
        .padding(start = 24.dp + Theme.Space.m)
        .fillMaxWidth()
        .clip(RoundedCornerShape(Theme.Radius.card))
        .background(C.card)
        .padding(horizontal = 10.dp, vertical = 8.dp),
    style = Theme.footnote,
)

/** The mark for one rung of the ladder. */
@Composable
fun GuideMark(kind: GuideKind) {
    // Colors are read here, outside the draw lambdas, which cannot read composition locals.
    val secondary = C.secondary
    val accent = C.accent
    val accentSoft = C.accentSoft
    Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        when (kind) {
            GuideKind.TODO -> Canvas(Modifier.size(24.dp)) {
                // The radius is half the 24dp canvas minus 1dp, which gives 11dp. The 1.6dp stroke
                // is centered on that path and reaches out 0.8dp, to 11.8dp, so the ring stays
                // inside the 12dp half-width.
                drawCircle(secondary, radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(1.6.dp.toPx()))
            }
            // DONE and STUDIED get the same mark. Only the title and detail text tell them apart.
            GuideKind.DONE, GuideKind.STUDIED -> {
                Canvas(Modifier.size(24.dp)) {
                    // With no radius given, drawCircle fills the whole canvas (half its smallest
                    // side), so a soft disc sits under the ring.
                    drawCircle(accentSoft)
                    // With an 11dp radius and a 2dp stroke, the ring's outer edge reaches exactly
                    // 12dp and touches the canvas edge.
                    drawCircle(accent, radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(2.dp.toPx()))
                }
                // The check is declared after the canvas in the centered Box, so it is drawn on
                // top of the disc and ring. A null description leaves naming to the step's merged
                // title.
                Icon(Icons.Outlined.Check, null, Modifier.size(15.dp), accent)
            }
            GuideKind.TURNED_IN -> Icon(Icons.Filled.Verified, null, Modifier.size(27.dp), C.good)
            // The undo icon is drawn smaller than the 24dp box and centered in it, which keeps the
            // column of marks aligned.
            GuideKind.UNDO -> Icon(Icons.AutoMirrored.Outlined.Undo, null, Modifier.size(20.dp), secondary)
        }
    }
}

/** A short tip about a status, with a link to the full guide. */
@Composable
fun StatusTip(kind: TipKind, onGuide: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) = Row(
    modifier = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(Theme.Radius.card))
        .background(C.accentSoft)
        .padding(Theme.Space.m),
    verticalAlignment = Alignment.Top,
) {
    // weight(1f) gives the text all the width left after the 32dp close box, so long tips wrap
    // rather than push the close button off the row.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = buildAnnotatedString {
                // Each TipKind builds its own sentence. A bold lead phrase is followed by plain
                // text, and the action names stay bold inside the DONE tip.
                when (kind) {
                    // This names both ways to hand work in, matching the two Turned in branches on
                    // the guide page.
                    TipKind.DONE -> {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Done is just for you. ") }
                        append("Hand it in next: ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Submit") }
                        append(" for a Schoology dropbox, ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Turn in") }
                        append(" for paper or a lab site.")
                    }
                    // This matches the guide's STUDIED rung: ticking Studied stops the
                    // night-before reminder.
                    TipKind.STUDIED -> {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Studied stops the night-before reminder. ") }
                        append("Tests are never turned in.")
                    }
                    // This restates the guide's rule that Submitted on Schoology comes only from
                    // Schoology.
                    TipKind.TURNED_IN -> {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Turned in · not on Schoology ") }
                        append("means you handed it in on paper, on a lab site or in class. Dewey says Submitted on Schoology only when Schoology does.")
                    }
                }
            },
            color = C.text,
            style = Theme.footnote,
        )
        // clickable is applied before padding, so the 4dp vertical padding is part of the tap area
        // as well as the spacing.
        Text(
            text = "How statuses work",
            modifier = Modifier
                .clickable(role = Role.Button, onClick = onGuide)
                .padding(vertical = 4.dp),
            color = C.accent,
            style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
        )
    }
    // The 32dp box gives the 16dp close icon a larger tap target. onClickLabel names the action
    // for accessibility services.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clickable(role = Role.Button, onClickLabel = "Close tip", onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The icon also carries "Close tip" as its description, the same text as the box's click
        // label.
        Icon(Icons.Outlined.Close, "Close tip", Modifier.size(16.dp), C.tertiary)
    }
}
