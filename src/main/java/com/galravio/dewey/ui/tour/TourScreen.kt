/*
 * Runs the app's first-launch tour and its feature-card walkthrough, and defines the cards both
 * modes show. TourScreen picks a card list from the mode and tracks the position: in tour mode
 * with its own page index, in card mode with a horizontal pager. It can also hand the whole screen
 * over to PracticeScreen until practice ends. A top bar, the card area and a bottom button column
 * share that position, so the label, the dots, the shown card and the button text always agree.
 * Finishing writes the "tourShown" preference and clears Tour.mode; the neo-plan card also opens
 * its settings page.
 */
package com.galravio.dewey.ui.tour

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SettingsPage
import com.galravio.dewey.ui.settings.AppearancePicker
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.theme.Theme
import kotlinx.coroutines.launch

/**
 * Declaration order has no effect on what is shown. The card lists built in TourScreen decide
 * which cards appear and in what order.
 */
private enum class TourCard { WELCOME, PLACES, MARKING, TURNING_IN, GRADES, SETTINGS, NEOPLAN }

// Walkthrough screen: a top bar, the tour or feature cards, and a next or done button.
@Composable
fun TourScreen(model: AppModel, nav: Nav, mode: Tour.Mode) {
    // Tour mode shows two cards (welcome, then neo-plan). Card mode shows five feature cards that
    // the user swipes or steps through.
    val cards: List<TourCard> = if (mode == Tour.Mode.TOUR) {
        listOf(TourCard.WELCOME, TourCard.NEOPLAN)
    } else {
        listOf(TourCard.PLACES, TourCard.MARKING, TourCard.TURNING_IN, TourCard.GRADES, TourCard.SETTINGS)
    }

    // Tour mode steps through its cards by this index; card mode uses the pager.
    var page by remember { mutableIntStateOf(0) }
    var practicing by remember { mutableStateOf(false) }
    // The pager is created in both modes but only drives the display in card mode. Its page count
    // reads the same list, so pages line up one to one with cards.
    val pagerState = rememberPagerState(pageCount = { cards.size })
    val scope = rememberCoroutineScope()

    // Whichever source is active becomes the single position that the label, dots, card lookup and
    // button all read.
    val current = if (mode == Tour.Mode.TOUR) page else pagerState.currentPage
    // For example, in card mode with five cards, current 4 is last. In tour mode, page 1 (the
    // neo-plan card) is last.
    val isLast = current == cards.size - 1

    // Finishing marks the walkthrough seen and clears the tour mode.
    val finish: () -> Unit = {
        Prefs.set("tourShown", true)
        Tour.mode = null
    }

    // While practice is live, the guided cards give way to it.
    if (practicing) {
        // When practice ends, the callback jumps to the last card and leaves practice mode. In
        // tour mode that lands on the neo-plan card. The return below skips the top bar and cards
        // while practice is showing.
        PracticeScreen(model) {
            page = cards.size - 1; practicing = false
        }
        return
    }

    // Back is not intercepted here: the handler is registered disabled.
    BackHandler(enabled = false, onBack = finish)

    // The status and navigation bar paddings keep the top bar and the bottom button clear of the
    // system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The fixed-height top bar holds a centered title and an optional Skip button at the start
        // edge.
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            // In card mode the label counts from one: current 2 of five cards reads "3 of 5".
            Text(
                if (mode == Tour.Mode.TOUR) "Tour" else "${current + 1} of ${cards.size}",
                Modifier.align(Alignment.Center), color = c.secondary, style = Theme.footnote,
            )
            // Skip is hidden on the last card, where the bottom button already reads Done and
            // calls the same finish.
            if (!isLast) {
                TextButton(onClick = finish, Modifier.align(Alignment.CenterStart)) {
                    Text("Skip")
                }
            }
        }

        // The weight gives the card area all the height left between the top bar and the bottom
        // button column.
        Box(Modifier.weight(1f)) {
            if (mode == Tour.Mode.TOUR) {
                // Keying the animation on the card makes a change of page animate between cards.
                // In tour mode, page only changes in the practice callback, so this moves from
                // welcome to neo-plan just once.
                AnimatedContent(targetState = cards[page], label = "tour") { card ->
                    CardFor(card, model, nav, finish = finish)
                }
            } else {
                // Swiping changes currentPage, so the dots, the "n of m" label and the button text
                // follow the swipe without any extra wiring.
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
            // Page dots are drawn only in card mode. The active dot stretches from 7 dp to 18 dp
            // wide and takes the accent color.
            if (mode == Tour.Mode.CARDS) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top
                ) {
                    // One dot per card index, compared against the shared current position.
                    cards.indices.forEach { index ->
                        val active = index == current
                        Box(
                            Modifier.size(width = if (active) 18.dp else 7.dp, height = 7.dp).clip(
                                CircleShape
                            ).background(if (active) c.accent else c.divider)
                        )
                    }
                }
            }
            // The branches are checked in order: welcome starts practice, the last card finishes,
            // anything else scrolls the pager forward. In tour mode every card is either welcome
            // or last, so the scroll branch only runs in card mode. For example, current 1
            // animates to page 2.
            Button(
                onClick = {
                    if (cards[current] == TourCard.WELCOME) {
                        // The walkthrough is recorded as seen before practice starts, not only
                        // when finish runs.
                        Prefs.set("tourShown", true)
                        practicing = true
                    } else if (isLast) {
                        finish()
                    } else {
                        scope.launch { pagerState.animateScrollToPage(current + 1) }
                    }
                },
                Modifier.fillMaxWidth().heightIn(min = 50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
            ) {
                // The button text follows the same branch order as the click handler, so the label
                // always names the action a tap will take.
                Text(
                    when {
                        cards[current] == TourCard.WELCOME -> "Start practice"
                        isLast -> "Done"
                        else -> "Next"
                    }, style = Theme.headline
                )
            }
        }
    }
}

/**
 * Writing the state recomposes the settings card, which swaps the "Turn on notifications" button
 * for the "Notifications are on" row when the value is true.
 */
private fun setSettingsCardAllowed(allowed: MutableState<Boolean>, value: Boolean) { allowed.value = value }

/** Asks for notification permission, records the answer, then schedules reminders. */
private suspend fun requestRemindersAndSchedule(model: AppModel, allowed: MutableState<Boolean>) {
    // Suspends until the permission answer comes back, then stores it in the card's state.
    val granted = Reminders.requestPermission()
    setSettingsCardAllowed(allowed, granted)
    // Scheduling runs after the answer is stored, whatever the answer was. It uses the model's
    // to-do items and courses.
    Reminders.schedule(model.todoItems(), model.courses)
}

/** The settings card's ask: [requestRemindersAndSchedule]. */
private suspend fun enableReminders(model: AppModel, allowed: MutableState<Boolean>) = requestRemindersAndSchedule(model, allowed)

/**
 * Animates the pager to the page after current, so from page 2 it scrolls to page 3.
 */
private suspend fun advanceTourPage(pager: PagerState, current: Int) = pager.animateScrollToPage(current + 1)

/**
 * Shows the card for one step of the tour.
 */
@Composable
private fun CardFor(card: TourCard, model: AppModel, nav: Nav, finish: () -> Unit) {
    // Each card value maps to its own composable. Only the neo-plan card uses finish and nav, and
    // only the settings card needs the model.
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
 * Gives every card the same shape: a rounded art panel, then the title and lede, then any details.
 * The whole column scrolls vertically, so tall cards stay reachable inside the weighted card area.
 */
@Composable
private fun CardLayout(
    title: String,
    lede: String,
    art: @Composable ColumnScope.() -> Unit,
    details: @Composable ColumnScope.() -> Unit,
) {
    // The padding comes after verticalScroll, so it is part of the scrolled content and moves with
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.Space.xl)
            .padding(top = Theme.Space.s, bottom = Theme.Space.l),
        verticalArrangement = Arrangement.spacedBy(Theme.Space.l),   // art → title/lede → details
    ) {
        // Clipping comes before the background, so the card color fills only the rounded shape.
        // The art slot is centered horizontally.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Theme.Radius.card))
                .background(c.card)
                .padding(Theme.Space.l),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) { art() }
        // The title and lede sit closer together (small spacing) than the larger gaps between the
        // three sections.
        Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
            Text(title, style = Theme.display, color = c.text)
            Text(lede, style = Theme.body, color = c.secondary)
        }
        // Cards with nothing to add pass an empty lambda here.
        details()
    }
}

// ── Reusable pieces ───────────────────────────────────────────────────────────

@Composable
internal fun Point(icon: ImageVector, title: String, detail: String) {
    // Draws one icon-and-text bullet. The icon is decorative (no content description), and the
    // weighted text column wraps within the width left beside the 20 dp icon.
    Row(horizontalArrangement = Arrangement.spacedBy(Theme.Space.m), verticalAlignment = Alignment.Top) {
        Icon(imageVector = icon, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = c.accent)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = title, color = c.text,
                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold))
            Text(text = detail, color = c.secondary, style = Theme.footnote)
        }
    }
}

@Composable
internal fun Pill(text: String, green: Boolean = false, onClick: (() -> Unit)? = null) {
    // The modifier order matters here. clip then background gives a circular tinted fill,
    // clickable is added only when a handler is supplied, and the padding is applied last. That
    // makes the tap area cover the whole padded pill.
    var m = Modifier
        .clip(CircleShape)
        .background(if (green) c.goodSoft else c.accentSoft)
    val style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold)
    // Green selects the "good" text color on the soft good background. Otherwise the pill uses the
    // accent color on the soft accent background.
    val color = if (green) c.good else c.accent
    if (onClick != null) m = m.clickable(onClick = onClick)
    Text(text = text, modifier = m.padding(horizontal = 11.dp, vertical = 5.dp),
        color = color, style = style)
}

// ── The cards ─────────────────────────────────────────────────────────────────

@Composable
private fun WelcomeCard() {
    // The welcome card has a tile-style app icon as its art and three points as details. It is the
    // card whose button starts practice.
    CardLayout(
        title = "Welcome to Dewey",
        lede = "Your Schoology, easier to read: what's due, your grades and your classes in one place.",
        art = {
            // App-icon tile as the card's artwork.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(Theme.Radius.card))
                    .background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.AutoStories, contentDescription = null,
                    modifier = Modifier.size(30.dp), tint = c.accent,
                )
            }
        },
        details = {
            Point(Icons.AutoMirrored.Filled.Assignment, "Everything due in one list",
                "Sort by date, in your schedule, or grouped by class.")
            Point(Icons.Filled.Schedule, "One glance at the deadline",
                "Days left for far-off ones, hours or less for what's close.")
            Point(Icons.Filled.Star, "The grade between you and an A",
                "Each class shows what the next bracket needs.")
        },
    )
}

// Shows the five tabs of the app with their icons, names and short descriptions.
@Composable private fun PlacesCard() {
    // Each entry is icon, tab name and blurb, and the list order is the order shown.
    val tabs = listOf(
        Triple(Icons.AutoMirrored.Outlined.FormatListBulleted, "To Do", "Everything due, by class. Start here."),
        Triple(Icons.Outlined.BarChart, "Grades", "Every class's letter, new scores, what-if."),
        Triple(Icons.Outlined.Inbox, "Inbox", "Messages from teachers, school updates, new materials and grades."),
        Triple(Icons.Outlined.GridView, "Classes", "Your classes on a shelf: materials, files, search."),
        Triple(Icons.Outlined.Language, "Schoology", "The full website, for anything else.")
    )
    // The tab list is drawn inside the art panel, and the details slot is left empty.
    CardLayout(
        title = "Where everything is",
        lede = "Five tabs along the bottom.",
        art = {
            tabs.forEachIndexed { i, (icon, label, blurb) ->
                if (i > 0) HorizontalDivider(color = c.divider)
                // Rows after the first are preceded by a divider. Each icon tile gets its
                // background from Theme.spineColor of its index, so the five tiles take indexed
                // colors.
                Row(Modifier.fillMaxWidth().padding(vertical = Theme.Space.s), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(Theme.Radius.tag))
                            .background(Theme.spineColor(i)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The white tint assumes the colored tile behind it.
                        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                    Spacer(Modifier.width(Theme.Space.m))
                    Column(Modifier.weight(1f)) {
                        Text(label, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                        Text(blurb, style = Theme.footnote, color = c.secondary)
                    }
                }
            }
        },
        details = {}
    )
}

/**
 * Fills the shared card layout with TurnInArt and turnInDetails.
 */
@Composable
private fun TurningInCard() {
    CardLayout(
        title = "Turning in",
        lede = "Every class turns in its own way. Dewey shows the right button.",
        art = { TurnInArt() },
        details = { turnInDetails() },
    )
}

/**
 * Fills the shared card layout with GradesArt and gradesDetails.
 */
@Composable
private fun GradesCard() {
    CardLayout(
        title = "Grades and what-if",
        lede = "Your real grade first. Then try out scores before they happen.",
        art = { GradesArt() },
        details = { gradesDetails() },
    )
}

@Composable
private fun MarkingCard() {
    // hw is a three-step homework state: 0 not done, 1 done but not turned in, 2 turned in. It
    // drives the icon, its tint, the status line and which pill shows.
    var hw by remember {
        mutableIntStateOf(
            0,
        )
    }
    // The test row only toggles between studied and not studied.
    var studied by remember { mutableStateOf(false) }
    CardLayout(
        title = "Marking work",
        lede = "Try it: tap a circle, then Turn in.",
        art = {
            Row(
                modifier =
                    Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // homework — two deliberate marks
                Icon(
                    when (hw) {
                        // 0 shows an empty circle, 1 a check, and anything else (2) a verified
                        // badge.
                        0 -> Icons.Outlined.Circle
                        1 -> Icons.Filled.CheckCircle
                        else -> Icons.Filled.Verified
                    },
                    if (hw == 0) "Mark done" else "Mark not done",
                    modifier =
                        Modifier
                            .size(
                                28.dp,
                            ).clip(
                                CircleShape,
                            ).clickable { hw = if (hw == 0) 1 else 0 },
                    tint = if (hw == 0) c.tertiary else if (hw == 1) c.accent else c.good,
                )
                Spacer(Modifier.width(Theme.Space.m))
                Column(Modifier.weight(1f)) {
                    Text("Enzyme lab report", color = c.text, style = Theme.body)
                    Text(
                        if (hw == 0) "HW · due tomorrow" else if (hw == 1) "Done · not handed in yet" else "Turned in · not on Schoology",
                        color = if (hw == 2) c.good else c.secondary,
                        style = Theme.footnote,
                    )
                }
                // Before turning in, a green Turn in pill jumps straight to 2 from either 0 or 1.
                // After turning in, Undo returns to 0.
                if (hw < 2) Pill("Turn in", green = true) { hw = 2 } else Pill("Undo") { hw = 0 }
            }
            HorizontalDivider(
                color = c.divider,
                modifier = Modifier.padding(vertical = Theme.Space.m),
            )
            // test — mark studied
            Row(
                modifier =
                    Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon's description names the action a tap will take, so it flips along with
                // the state.
                Icon(
                    if (studied) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    if (studied) "Mark not studied" else "Mark studied",
                    modifier =
                        Modifier
                            .size(
                                28.dp,
                            ).clip(
                                CircleShape,
                            ).clickable { studied = !studied },
                    tint = if (studied) c.accent else c.tertiary,
                )
                Spacer(Modifier.width(Theme.Space.m))
                Column(Modifier.weight(1f)) {
                    Text("Unit 3 test", color = c.text, style = Theme.body)
                    Text(
                        if (studied) "Studied · no night-before reminder" else "TEST · Friday · not studied",
                        color = c.secondary,
                        style = Theme.footnote,
                    )
                }
            }
        },
        details = {},
    )
}

// ── The settings card: appearance, and turning on reminders. ───────────

@Composable
private fun SettingsCard(model: AppModel) {
    // Appearance chooser plus the notification ask.
    val scope = rememberCoroutineScope()
    // Whether reminders are currently permitted; checked once and updated after the ask.
    val allowed = remember { mutableStateOf(Reminders.permitted()) }
    // The art holds the appearance picker and the reminders control. The details explain them
    // through ComplianceSection.
    CardLayout(
        title = "Settings",
        lede = "Set these two now, or later from the gear on To Do, Grades, Inbox or Classes.",
        art = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Theme.Space.l)) {
                Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
                    Text("Appearance", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                    AppearancePicker()
                }
                Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
                    Text("Reminders", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                    // allowed is read from Reminders.permitted() once, when the card first enters
                    // composition. After that it changes only through the ask, which sets it to
                    // the answer and recomposes this branch.
                    if (allowed.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.CheckCircle, null, tint = c.good, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Notifications are on", style = Theme.subhead, color = c.good)
                        }
                    } else OutlinedButton(
                        onClick = { scope.launch { enableReminders(model, allowed) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Turn on notifications") }
                }
            }
        },
        details = {
            ComplianceSection(
                title = "How these work",
                items = listOf(
                    "Appearance sets the default look — light, dark, or high-contrast.",
                    "Tap Turn on notifications to allow reminders. If you skip this, Dewey never nags.",
                    "You can change both anytime from the gear icon in the top bar.",
                ),
            )
        },
    )
}

// MARK: - neo-plan (optional)

/** Optional step: connect neo-plan so Dewey and the extension stay in step.
 *  Skippable. */
@Composable
private fun NeoPlanCard(onConnect: () -> Unit) {
    // The connected flag is read each time this card composes, and it picks between a status row
    // and the connect button.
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
                // The green status row appears only when already connected, so no connect button
                // is offered.
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.CheckCircle, null,
                        Modifier.size(18.dp), tint = c.good,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "neo-plan is connected",
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = c.good,
                    )
                }
            } else {
                // Connecting runs the onConnect passed down from CardFor: it finishes the tour
                // first, then opens the neo-plan settings page.
                OutlinedButton(onClick = onConnect, modifier = Modifier.fillMaxWidth()) {
                    Text("Connect with a scan")
                }
                // The hint refers to the bottom button, which reads Done here because neo-plan is
                // the last tour card.
                Text(
                    "Not using it? Tap Done. It's always in Settings → Help → neo-plan.",
                    style = Theme.footnote, color = c.secondary,
                )
            }
        },
    )
}

