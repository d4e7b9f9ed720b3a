/*
 * Hosts Schoology web pages inside the app, either as a full tab bound to a WebController it is
 * given, or as a closable sheet that owns its own controller. Both screens wire their controller
 * through hook, which routes downloads to the file viewer and completes sign-in when a signed-in
 * URL finishes loading while the session is signed out. For the tab only, hook also swaps certain
 * links for native routes. WebBar draws the shared title bar and a progress line from the
 * controller's title and loading state. The sheet builds its controller per URL and destroys it
 * through WebDisposeResult, while the tab does not destroy the controller it receives.
 */
package com.galravio.dewey.ui.schoology

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.FileTarget
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.web.WebConfig
import com.galravio.dewey.web.WebController
import com.galravio.dewey.web.WebViewHost
import kotlinx.coroutines.launch

/** Reloads the current page. */
private class ReloadWebAction(private val web: WebController) : () -> Unit {
    /** Runs the webpage reload. */
    override fun invoke() {
        // Acts on whatever page the controller currently shows; no URL is kept.
        web.reload()
    }
}

/** Opens the main frame and records whether it is missing. */
private suspend fun checkMainFrame(web: WebController, frameMissing: MutableState<Boolean>) {
    // A false result from openMainFrame marks the frame as missing.
    frameMissing.value = !web.openMainFrame()
}

/** Destroys the web controller when leaving the screen composition. */
class WebDisposeResult(private val web: WebController) : DisposableEffectResult {
    /** Destroys the web controller. */
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change.
        web.destroy()
    }
}

/** Downloads go to the file viewer; with [native], links that have a native screen open it. */
private fun hook(web: WebController, nav: Nav, native: Boolean) {
    // Set before the native check, so downloads reach the file viewer from both the tab and the
    // sheet.
    web.onDownload = { url, name -> nav.file = FileTarget(url, name) }
    // A signed-in page loading while signed out means the user has just signed in.
    web.onFinish = { url ->
        if (nav.model.session == AppModel.Session.SIGNED_OUT && WebConfig.isSignedInUrl(url))
            nav.model.scope.launch { nav.model.signedIn() }
    }
    // onLink returns true only when a native route was pushed, and false when nativeRoute gives
    // null. Materials gets the course's short title when the model knows that section, else an
    // empty string, plus a null and an empty list.
    if (native) web.onLink = { url ->
        val r = WebConfig.nativeRoute(url)
        when (r) {
            is WebConfig.NativeRoute.Assignment -> nav.push(Route.Assignment(r.id))
            is WebConfig.NativeRoute.Grades -> nav.push(Route.CourseGrades(r.sectionId))
            is WebConfig.NativeRoute.Materials -> nav.push(Route.Materials(r.sectionId, null,
                nav.model.course(r.sectionId)?.shortTitle.orEmpty(), emptyList()))
            null -> {}
        }
        r != null
    }
}

/** The bar over a web page: [lead], the page title, then [trail]; a thin bar while loading. */
@Composable
private fun WebBar(web: WebController, lead: @Composable () -> Unit, trail: @Composable () -> Unit) {
    // Fixed 52 dp bar on the card colour, where the weighted title takes whatever width lead and
    // trail leave.
    Row(Modifier.fillMaxWidth().height(52.dp).background(C.card), verticalAlignment = Alignment.CenterVertically) {
        lead()
        // An empty page title falls back to "Schoology" rather than leaving the bar blank.
        Text(web.title.ifEmpty { "Schoology" }, Modifier.weight(1f), style = Theme.headline, color = C.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        trail()
    }
    // Drawn below the bar, not inside it, and only while the controller reports loading.
    if (web.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = C.accent, trackColor = C.divider)
}

/** The Schoology tab: the site with back, open main frame and reload. */
@Composable
fun SchoologyScreen(web: WebController) {
    val nav = nav
    val scope = rememberCoroutineScope()
    // Starts false, and the URL-keyed effect below resets it, so the note applies only to the page
    // where the check failed.
    val frameMissing = remember { mutableStateOf(false) }
    // Remembered per controller, so the reload button keeps one callback object across
    // recompositions.
    val reload = remember(web) { ReloadWebAction(web) }
    // Runs once per controller instance and assigns the callbacks with native routing on.
    LaunchedEffect(web) { hook(web, nav, native = true) }
    LaunchedEffect(web.url) { frameMissing.value = false }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        WebBar(web, lead = {
            IconButton(onClick = { web.goBack() }, enabled = web.canGoBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = C.accent)
            }
        }) {
            // Runs openMainFrame in a coroutine, and a false result shows the note until the URL
            // changes.
            IconButton(onClick = { scope.launch { checkMainFrame(web, frameMissing) } }) {
                Icon(Icons.Outlined.OpenInFull, contentDescription = "Open main frame", tint = C.accent)
            }
            IconButton(onClick = reload) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Reload", tint = C.accent)
            }
        }
        if (frameMissing.value) Text("This page has no frame to open.", Modifier.padding(Theme.Space.m),
            style = Theme.footnote, color = C.secondary)
        WebViewHost(web)
    }
}

/** A Schoology page in a sheet over the app, on its own WebView; closing it rechecks the item's status. */
@Composable
fun SchoologySheet(target: SheetTarget, onClose: () -> Unit) {
    val model = model
    val nav = nav
    val ctx = LocalContext.current
    // A new controller is built whenever the target URL changes. It is hooked with native off, so
    // hook assigns it no onLink.
    val web = remember(target.url) { WebController(ctx, target.url).also { hook(it, nav, native = false) } }
    // Keyed on the same controller, so when the URL changes the old controller is destroyed as the
    // new one takes its place, and leaving the sheet destroys the current one.
    DisposableEffect(web) { WebDisposeResult(web) }
    // Close order: the caller's onClose runs first, then, for assignment targets only, a status
    // recheck on the model.
    val close: () -> Unit = {
        onClose()
        target.assignmentId?.let { model.recheckAfterSheet(it) }
    }
    // System back takes the same path as the close button, so the assignment recheck also runs on
    // back.
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(C.background).statusBarsPadding().navigationBarsPadding()) {
        WebBar(web, lead = {
            IconButton(onClick = close) { Icon(Icons.Outlined.Close, contentDescription = "Close", tint = C.accent) }
        }) {
            // A fresh ReloadWebAction is built on each composition here, unlike the tab's
            // remembered one.
            IconButton(onClick = ReloadWebAction(web)) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Reload", tint = C.accent)
            }
        }
        WebViewHost(web)
    }
}
