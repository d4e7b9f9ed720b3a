/*
 * Hosts the app's top-level UI: it builds one navigation state, shares it and the model with every
 * screen through composition locals, and shows either the guided tour or the main screen. The main
 * screen draws the root or the top pushed route of the current tab under a bottom bar. It also
 * routes the back button and handles deep links. On top it layers the upload sheet, file viewer,
 * what-if sheet and toast, each opened or closed by setting or clearing a field on the nav object.
 * Pushed routes are drawn by mapping each route type to its screen.
 */
package com.galravio.dewey.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.MessageThread
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.assignment.AssignmentScreen
import com.galravio.dewey.ui.classes.ClassesScreen
import com.galravio.dewey.ui.classes.FileViewer
import com.galravio.dewey.ui.classes.MaterialPageScreen
import com.galravio.dewey.ui.classes.MaterialsScreen
import com.galravio.dewey.ui.grades.CourseGradesScreen
import com.galravio.dewey.ui.grades.GradeDetailScreen
import com.galravio.dewey.ui.grades.GradesScreen
import com.galravio.dewey.ui.inbox.InboxScreen
import com.galravio.dewey.ui.inbox.MessageScreen
import com.galravio.dewey.ui.schoology.SchoologyScreen
import com.galravio.dewey.ui.schoology.SchoologySheet
import com.galravio.dewey.ui.settings.DeveloperScreen
import com.galravio.dewey.ui.settings.SettingsPageScreen
import com.galravio.dewey.ui.settings.SettingsScreen
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.DeweyTheme
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.todo.ToDoScreen
import com.galravio.dewey.ui.tour.PracticeDropbox
import com.galravio.dewey.ui.tour.PracticeSchoologyTab
import com.galravio.dewey.ui.tour.Tour
import com.galravio.dewey.ui.tour.TourScreen
import com.galravio.dewey.web.WebConfig
import com.galravio.dewey.web.WebController
import com.galravio.dewey.ui.grades.WhatIfSheet

@Composable
fun RootView(model: AppModel) {
    DeweyTheme {
        // remember has no key here, so the same Nav is kept across recompositions for as long as
        // RootView stays composed, even if a different model is passed in later.
        val nav = remember { Nav(model) }
        // Screens further down read the model and nav from these locals instead of taking them as
        // parameters.
        CompositionLocalProvider(LocalModel provides model, LocalNav provides nav) {
            // While Tour.mode is set, the tour (and its practice week) stands in for the app.
            val mode = Tour.mode
            if (mode != null) TourScreen(model, nav, mode) else {
                MainScreen()
            }
        }
    }
}

@Composable
private fun Toast(text: String?, modifier: Modifier) {
    // The toast slides up by its own height while fading. The 96dp bottom padding lifts it above
    // the navigation bar.
    AnimatedVisibility(
        visible = text != null,
        modifier = modifier.navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 96.dp),
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        Text(
            text = text ?: "",
            style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
            color = C.card,
            modifier = Modifier
                .clip(RoundedCornerShape(Theme.Radius.card))
                .background(C.text)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}

@Composable
fun MainScreen() {
    val model = model
    val nav = nav
    val ctx = LocalContext.current
    // State saved under a key is kept while that key's content is off screen, so returning to the
    // same key brings back its saveable state.
    val holder = rememberSaveableStateHolder()
    // One WebView kept for the screen's lifetime; none in practice mode.
    val schoologyWeb = remember { if (model.practice) null else WebController(ctx, WebConfig.abs("/home")) }

    // The handler is enabled only when there is something to undo, either a pushed route on the
    // current tab or web history on the Schoology tab. Otherwise the system handles back.
    BackHandler(enabled = nav.stacks[nav.tab].isNotEmpty() || (nav.tab == Nav.SCHOOLOGY && schoologyWeb != null && schoologyWeb.canGoBack)) {
        // A pushed route is popped first. The web view goes back only when pop reports that
        // nothing was popped.
        if (!nav.pop() && nav.tab == Nav.SCHOOLOGY && schoologyWeb != null) schoologyWeb.goBack()
    }

    // Deep links (dewey://…) switch tabs and push routes like any other nav.
    LaunchedEffect(model.deepLink) {
        // The link is cleared before it is handled, so the same link is not acted on twice. A run
        // keyed on the cleared value returns at once.
        val link = model.deepLink ?: return@LaunchedEffect
        model.deepLink = null
        val parts = link.removePrefix("dewey://").split("/")
        when (parts.firstOrNull()) {
            "grades" -> nav.tab = Nav.GRADES
            "inbox" -> nav.tab = Nav.INBOX
            "todo" -> nav.tab = Nav.TODO
            "message" -> parts.getOrNull(1)?.let { id ->
                nav.tab = Nav.INBOX
                // The cached thread with this id is used if the inbox has one. Otherwise a thread
                // carrying only the id is pushed.
                nav.push(Route.Message(model.inbox.threads.find { it.id == id }
                    ?: MessageThread(id = id)))
            }
            "assignment" -> parts.getOrNull(1)?.let { blockId ->
                nav.tab = Nav.TODO
                // Clearing the stack first puts the assignment directly over the To-Do root, so
                // one back press returns to the list.
                nav.stacks[Nav.TODO].clear()
                nav.push(Route.Assignment(blockId))
            }
        }
    }

    // The Unit key makes this run once each time MainScreen enters composition.
    LaunchedEffect(Unit) {
        // First launch starts the guided tour; to-dos refresh unless under two minutes old.
        if (!model.practice && !Prefs.bool("tourShown")) Tour.mode = Tour.Mode.TOUR
        val at = model.todoAsOf
        // 120_000 ms is two minutes. To-dos fetched 90 seconds ago are left alone, while ones
        // fetched three minutes ago, or never fetched, are refreshed.
        if (at == null || System.currentTimeMillis() - at.time > 120_000L) {
            model.refreshTodo()
        }
    }

    Scaffold(
        containerColor = C.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            NavigationBar(containerColor = C.card, tonalElevation = 0.dp) { RootNavItems(nav) }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Saved state is keyed by tab, stack depth and the top route.
            nav.stacks[nav.tab].lastOrNull().let { route ->
                holder.SaveableStateProvider("${nav.tab}:${nav.stacks[nav.tab].size}:${route?.key ?: "root"}") {
                    if (route != null) {
                        RouteScreen(route)
                    } else {
                        // With no pushed route, the tab's root screen is shown. Any tab value not
                        // listed shows nothing.
                        when (nav.tab) {
                            Nav.TODO -> ToDoScreen()
                            Nav.GRADES -> GradesScreen()
                            Nav.INBOX -> InboxScreen()
                            Nav.CLASSES -> ClassesScreen()
                            // In practice mode there is no web view, so this tab shows the practice note.
                            Nav.SCHOOLOGY -> if (schoologyWeb != null) SchoologyScreen(schoologyWeb) else PracticeSchoologyTab()
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    // Upload sheet: the local dropbox in practice mode, Schoology's otherwise.
    nav.sheet?.let {
        // Closing either sheet clears nav.sheet, which removes the sheet from composition.
        if (model.practice) PracticeDropbox(it, model, onClose = { nav.sheet = null })
        else SchoologySheet(it, onClose = { nav.sheet = null })
    }
    nav.file?.let { FileViewer(it, onClose = { nav.file = null }) }
    // The what-if value is destructured into its course and item. Clearing it closes the sheet.
    nav.whatIf?.let { (course, item) -> WhatIfSheet(course, item, onClose = { nav.whatIf = null }) }
    // The toast is placed after the scaffold and overlays in a full-size box, aligned to the
    // bottom centre.
    Box(Modifier.fillMaxSize()) { Toast(model.toast, Modifier.align(Alignment.BottomCenter)) }
}

/**
 * Settings and Developer are matched by equality as single objects. Every other route is matched
 * by type and passes its own fields to its screen.
 */
@Composable
fun RouteScreen(r: Route) {
    when (r) {
        is Route.Assignment -> AssignmentScreen(r.id)
        is Route.Message -> MessageScreen(r.thread)
        is Route.CourseGrades -> CourseGradesScreen(r.sectionId)
        is Route.GradeDetail -> GradeDetailScreen(r.sectionId, r.itemId)
        is Route.Materials -> MaterialsScreen(r.sectionId, r.folderId, r.title, r.trail)
        is Route.MaterialPage -> MaterialPageScreen(r.row)
        Route.Settings -> SettingsScreen()
        is Route.SettingsPage -> SettingsPageScreen(r.page)
        Route.Developer -> DeveloperScreen()
    }
}
