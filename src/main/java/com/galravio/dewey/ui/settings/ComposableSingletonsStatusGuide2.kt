package com.galravio.dewey.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

/** Content of the status guide page: one step per status, plus a note on paper work. */
internal val lambda1930359316: @Composable ColumnScope.() -> Unit = {
    GuideStep(GuideKind.TODO, "To do", "Not finished yet.")
    GuideStep(
        GuideKind.DONE,
        "Done",
        "You finished it. Nothing is handed in yet. \u201cDone \u00b7 not submitted yet\u201d means it still needs Submit on Schoology."
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(Theme.Space.s)
    ) {
        // The step and its two branches sit in one Column with the smaller Theme.Space.s gap, so
        // they read as one group; "Two kinds:" introduces the branches below.
        GuideStep(GuideKind.TURNED_IN, "Turned in", "Your teacher has it. Two kinds:")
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
        // The 4.dp gap keeps this heading close to its body text inside the card.
        Text(
            "Why paper work is never \u201cmissing\u201d",
            color = C.text,
            style = Theme.subhead.copy(
                fontWeight = FontWeight.SemiBold
            )
        )
        // This text describes how the app treats paper work (shown late until Turn in, never
        // missing), so it has to change whenever that behavior changes.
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
