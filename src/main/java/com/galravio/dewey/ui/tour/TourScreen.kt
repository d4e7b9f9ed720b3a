package com.galravio.dewey.ui.tour

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import kotlinx.coroutines.launch

// Walkthrough screen: a top bar, the tour or feature cards, and a next or done button.
@Composable
fun TourScreen(model: AppModel, nav: Nav, mode: Tour.Mode) {
    val cards: List<TourCard> = if (mode == Tour.Mode.TOUR) {
        listOf(TourCard.WELCOME, TourCard.NEOPLAN)
    } else {
        listOf(TourCard.PLACES, TourCard.MARKING, TourCard.TURNING_IN, TourCard.GRADES, TourCard.SETTINGS)
    }

    // Tour mode steps through its cards by this index; card mode uses the pager.
    var page by remember { mutableIntStateOf(0) }
    var practicing by remember { mutableStateOf(false) }
    val pagerState = rememberPagerState(pageCount = { cards.size })
    val scope = rememberCoroutineScope()

    // Tour mode moves only through page, card mode only through the pager, so each reads its own
    // source.
    val current = if (mode == Tour.Mode.TOUR) page else pagerState.currentPage
    val isLast = current == cards.size - 1

    // Finishing marks the walkthrough seen and clears the tour mode.
    val finish: () -> Unit = {
        Prefs.set("tourShown", true)
        Tour.mode = null
    }

    // While practice is live, the guided cards give way to it.
    if (practicing) {
        PracticeScreen(model) {
            // Returning from practice jumps to the last card, so the button reads "Done"; in tour
            // mode that is index 1, the NEOPLAN card.
            page = cards.size - 1; practicing = false
        }
        // The early return means no top bar, button or BackHandler is composed while practice is
        // showing.
        return
    }

    // Back is not intercepted here: the handler is registered disabled.
    BackHandler(enabled = false, onBack = finish)

    Column(
        Modifier
            .fillMaxSize()
            .background(C.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            // The card counter is one-based: index 1 of five cards shows "2 of 5".
            Text(
                if (mode == Tour.Mode.TOUR) "Tour" else "${current + 1} of ${cards.size}",
                Modifier.align(Alignment.Center), color = C.secondary, style = Theme.footnote,
            )
            // Skip is hidden on the last card, where the main button already finishes.
            if (!isLast) {
                TextButton(onClick = finish, Modifier.align(Alignment.CenterStart)) {
                    Text("Skip")
                }
            }
        }

        // weight(1f) gives the cards all the height left between the top bar and the button
        // column.
        Box(Modifier.weight(1f)) {
            if (mode == Tour.Mode.TOUR) {
                AnimatedContent(targetState = cards[page], label = "tour") { card ->
                    CardFor(card, model, nav, finish = finish)
                }
            } else {
                HorizontalPager(state = pagerState) { index ->
                    CardFor(cards[index], model, nav, finish = finish)
                }
            }
        }

        Column(
            Modifier.fillMaxWidth().padding(horizontal = Theme.Space.xl)
                .padding(top = Theme.Space.m, bottom = Theme.Space.s),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Theme.Space.l),
        ) {
            if (mode == Tour.Mode.CARDS) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top
                ) {
                    cards.indices.forEach { index ->
                        val active = index == current
                        // The active dot stretches to an 18dp pill; the others stay 7dp circles.
                        Box(
                            Modifier.size(width = if (active) 18.dp else 7.dp, height = 7.dp).clip(
                                CircleShape
                            ).background(if (active) C.accent else C.divider)
                        )
                    }
                }
            }
            Button(
                onClick = {
                    if (cards[current] == TourCard.WELCOME) {
                        // The walkthrough counts as seen once practice starts, but Tour.mode is
                        // left set until finish runs.
                        Prefs.set("tourShown", true)
                        practicing = true
                    } else if (isLast) {
                        finish()
                    } else {
                        // animateScrollToPage suspends, so it runs in the composition scope;
                        // isLast is checked first, so current + 1 never passes the last card.
                        scope.launch { pagerState.animateScrollToPage(current + 1) }
                    }
                },
                Modifier.fillMaxWidth().heightIn(min = 50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C.accent, contentColor = C.onAccent),
            ) {
                Text(
                    when {
                        // The WELCOME check comes before isLast, in the same order as onClick, so
                        // the label always matches the action.
                        cards[current] == TourCard.WELCOME -> "Start practice"
                        isLast -> "Done"
                        else -> "Next"
                    }, style = Theme.headline
                )
            }
        }
    }
}
