/*
 * Wraps one WebView so its navigation state can drive Compose UI, and hosts that view inside a
 * composable. WebView callbacks reach the Client and Chrome inner classes, which copy url, title,
 * loading and history flags into snapshot state through sync. They also pass links, downloads and
 * finished loads to the optional hooks. When the renderer dies, the view is replaced, set up again
 * and pointed at the last url. WebViewHost keys its AndroidView on the current view so the
 * replacement is shown.
 */
package com.galravio.dewey.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.galravio.dewey.MainActivity

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONTokener

/**
 * Observable wrapper around a real [WebView]. [webView] is the instance handed to
 * the platform view; its callbacks are mirrored into Compose state.
 */
class WebController(context: Context, startUrl: String? = null) {

    /** Replaced by a fresh one when its renderer dies, so it is state the host follows. */
    var webView by mutableStateOf(WebView(context)); private set

    /**
     * Written only by sync and the client callbacks; stays null until the first page starts.
     */
    var url by mutableStateOf<String?>(null); private set
    var title by mutableStateOf(""); private set
    var isLoading by mutableStateOf(false); private set
    var canGoBack by mutableStateOf(false); private set
    var canGoForward by mutableStateOf(false); private set

    /** Called for main-frame http(s) navigations. Return true to consume it. */
    var onLink: ((String) -> Boolean)? = null
    /** Called when a download starts: (url, suggestedName). */
    var onDownload: ((blobUrl: String, name: String) -> Unit)? = null
    /** Called after a page finishes loading: (url). */
    var onFinish: ((String) -> Unit)? = null

    /**
     * setUp must run before the first load so the clients and the download listener see that
     * navigation.
     */
    init {
        setUp()
        startUrl?.let(::load)
    }

    /** Gives [webView] the app's settings, clients and download listener. */
    private fun setUp() {
        WebConfig.apply(webView)
        webView.webViewClient = Client()
        webView.webChromeClient = Chrome()
        // The listener gets the url, user agent, Content-Disposition, MIME type and length; the
        // name is guessed from the url, the disposition and the type. With onDownload null,
        // downloads are ignored.
        webView.setDownloadListener { dlUrl, _, cd, mt, _ ->
            onDownload?.let { it(dlUrl, URLUtil.guessFileName(dlUrl, cd, mt)) }
        }
    }

    fun load(u: String) = webView.loadUrl(u)

    fun reload() {
        // webView.url is null when the WebView has no page; fall back to the last known url.
        if (webView.url == null) url?.let(::load) else webView.reload()
    }

    fun goBack() = webView.goBack()
    fun goForward() = webView.goForward()

    /**
     * The view is removed from its parent before it is destroyed, so no layout keeps a destroyed
     * view.
     */
    fun destroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    /**
     * Reads from the view given to the callback rather than the webView field.
     */
    private fun sync(v: WebView) {
        url = v.url
        title = v.title ?: ""
        canGoBack = v.canGoBack()
        canGoForward = v.canGoForward()
    }

    /** Loads the largest visible http(s) iframe of the current page.
     *  Returns true if a frame was found. */
    suspend fun openMainFrame(): Boolean {
        // The script returns the src of the visible http(s) iframe with the largest width times
        // height, or null.
        val js = "(() => { const f = [...document.querySelectorAll('iframe')]\n  .filter(f => /^https?:/.test(f.src) && f.offsetWidth * f.offsetHeight > 0)\n  .sort((a, b) => b.offsetWidth * b.offsetHeight - a.offsetWidth * a.offsetHeight)[0];\n  return f ? f.src : null })()"
        val d = CompletableDeferred<String?>()
        // The callback receives the result JSON-encoded, so a src arrives wrapped in quotes and a
        // null result arrives as the text null.
        webView.evaluateJavascript(js) { d.complete(it) }
        val s = d.await() ?: return false
        val src = runCatching { JSONTokener(s).nextValue() as? String }.getOrNull() ?: return false
        load(src)
        return true
    }

    /** On google.com pages with compat mode off: if the page text contains a known
     *  refusal, turn compat mode on, update the user agent and reload. */
    private fun checkGoogleRefusal(v: WebView) {
        val host = Uri.parse(v.url ?: return).host ?: return
        // Once compatibilityMode is on, this check returns early on every later page.
        if (!host.endsWith("google.com") || WebConfig.compatibilityMode) return
        v.evaluateJavascript("document.body ? document.body.innerText : ''") { raw ->
            val text = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull().orEmpty()
            if (WebConfig.googleRefusals.any { text.contains(it, ignoreCase = true) }) {
                // The flag is set before the user agent is rebuilt, which also stops a second
                // trigger on the next load.
                WebConfig.compatibilityMode = true
                v.settings.userAgentString = WebConfig.userAgent(v)
                v.loadUrl("https://fuhsd.schoology.com")
            }
        }
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
            // Subframe navigations are always left to the WebView.
            if (!req.isForMainFrame) return false
            val u = req.url.toString()
            val scheme = req.url.scheme.orEmpty()
            if (scheme != "http" && scheme != "https") {
                try {
                    // intent: URIs are parsed into their encoded Intent; any other non-web scheme
                    // becomes a plain VIEW intent for the url.
                    val i = if (scheme == "intent") Intent.parseUri(u, Intent.URI_INTENT_SCHEME)
                    else Intent(Intent.ACTION_VIEW, req.url)
                    // A page may only open what a browser link could: no named component or selector.
                    i.addCategory(Intent.CATEGORY_BROWSABLE); i.component = null; i.selector = null
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    v.context.startActivity(i)
                } catch (_: ActivityNotFoundException) {
                } catch (_: Exception) {
                }
                // Non-web schemes are always consumed, so the WebView never tries to load them
                // itself.
                return true
            }
            // With no onLink hook, or when it returns false, the WebView loads the url normally.
            return onLink?.invoke(u) == true
        }

        override fun onPageStarted(v: WebView, u: String?, favicon: Bitmap?) {
            isLoading = true
            sync(v)
        }

        override fun onPageFinished(v: WebView, u: String) {
            isLoading = false
            sync(v)
            checkGoogleRefusal(v)
            onFinish?.invoke(u)
        }

        /**
         * Keeps url and the back/forward flags current when history changes without a page start.
         */
        override fun doUpdateVisitedHistory(v: WebView, u: String?, isReload: Boolean) = sync(v)

        // Renderer crashed or was killed — detach and destroy the dead view, and load the last
        // page in a fresh one; report it handled.
        override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
            (v.parent as? ViewGroup)?.removeView(v)
            v.destroy()
            // Assigning the state first matters: setUp configures whatever webView holds. The
            // change also re-keys WebViewHost.
            webView = WebView(v.context)
            setUp()
            // url holds the last synced page, so the fresh view reopens it; if no page was seen,
            // it stays blank.
            url?.let(::load)
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onReceivedTitle(v: WebView, t: String?) { title = t ?: "" }

        override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean =
            MainActivity.chooseFiles(cb, p)

        override fun onCreateWindow(v: WebView, isDialog: Boolean, isGesture: Boolean, msg: Message?): Boolean {
            // extra holds the link under the last touch. The link is loaded in this same view, and
            // returning false means no new window is created.
            val href = v.hitTestResult.extra
            if (!href.isNullOrEmpty() && href.startsWith("http")) v.loadUrl(href)
            return false
        }
    }
}

/**
 * Hosts the controller's existing WebView in Compose. On release the view is only
 * detached, never destroyed, so it can be attached again later.
 */
@Composable
fun WebViewHost(controller: WebController, modifier: Modifier = Modifier.fillMaxSize()) {
    // Remembered per controller. The view is taken from any earlier parent first, because an
    // Android View can have only one parent. ctx is unused because the view already exists.
    val factory = remember(controller) {
        { ctx: Context ->
            (controller.webView.parent as? ViewGroup)?.removeView(controller.webView)
            controller.webView
        }
    }
    val onRelease = remember<(WebView) -> Unit> {
        { v: WebView -> (v.parent as? ViewGroup)?.removeView(v) }
    }
    // A new view after a renderer crash is a new AndroidView.
    key(controller.webView) {
        // AndroidView calls factory once per key, so a new webView instance forces a fresh embed.
        AndroidView(factory = factory, modifier = modifier, onRelease = onRelease)
    }
}
