package com.galravio.dewey.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SettingsPage
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

/**
 * Shows the card for one step of the tour.
 */
@Composable
private fun CardFor(card: TourCard, model: AppModel, nav: Nav, finish: () -> Unit) {
    // Each TourCard value has its own branch here, so a new value needs a matching branch.
    when (card) {
        TourCard.WELCOME -> WelcomeCard()
        TourCard.PLACES -> PlacesCard()
        TourCard.MARKING -> MarkingCard()
        TourCard.TURNING_IN -> TurningInCard()
        TourCard.GRADES -> GradesCard()
        TourCard.SETTINGS -> SettingsCard(model)
        // Finish the tour, then open the NeoPlan settings page.
        TourCard.NEOPLAN -> NeoPlanCard(onConnect = {
            finish()
            nav.openSettings(SettingsPage.NEOPLAN)
        })
    }
}

/**
 * Lays out one tour card as art box, then title and lede, then details, in a column that scrolls
 * when it is taller than the screen.
 */
@Composable
private fun CardLayout(
    title: String,
    lede: String,
    art: @Composable ColumnScope.() -> Unit,
    details: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.Space.xl)
            .padding(top = Theme.Space.s, bottom = Theme.Space.l),
        verticalArrangement = Arrangement.spacedBy(Theme.Space.l),   // art → title/lede → details
    ) {
        // The clip comes before background so the fill takes the rounded corners. The padding
        // comes after it, so the fill also covers the padded area.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Theme.Radius.card))
                .background(C.card)
                .padding(Theme.Space.l),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) { art() }
        Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
            Text(title, style = Theme.display, color = C.text)
            Text(lede, style = Theme.body, color = C.secondary)
        }
        // Details run in the outer column scope, so each child gets the large spacing.
        details()
    }
}
