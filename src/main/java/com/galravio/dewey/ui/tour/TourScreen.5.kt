package com.galravio.dewey.ui.tour

import androidx.compose.runtime.Composable

@Composable
private fun TurningInCard() {
    // Art and details are passed as lambdas, so CardLayout decides when and where they run.
    CardLayout(
        title = "Turning in",
        lede = "Every class turns in its own way. Dewey shows the right button.",
        art = { TurnInArt() },
        details = { turnInDetails() },
    )
}

@Composable
private fun GradesCard() {
    CardLayout(
        title = "Grades and what-if",
        lede = "Your real grade first. Then try out scores before they happen.",
        art = { GradesArt() },
        details = { gradesDetails() },
    )
}
