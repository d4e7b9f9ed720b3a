/*
 * Runs named operations of a script (engine.js) inside one hidden WebView and returns their JSON
 * results to coroutines. start and reload load a page, or a tiny inline page in practice mode. The
 * Client callbacks then check the page, inject engine.js when the engine object is missing, and
 * release the coroutines parked in waiters. callRaw waits for that readiness and evaluates a
 * snippet whose promise reports back through DeweyBridge under a random id kept in pending. It
 * then unwraps the ok/data envelope or turns the failure into an EngineError.
 */
package com.galravio.dewey.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.galravio.dewey.web.WebConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/** Dewey's quiet engine: one hidden [WebView] that hosts engine.js. */
class Engine(private val context: Context, val practice: Boolean = false) {
    /**
     * Null until start, and again after destroy or a renderer crash; start then builds a fresh
     * view.
     */
    private var webView: WebView? = null
    /**
     * ready is true only once the engine object has been confirmed on the page. loading runs from
     * reload until the page finishes or fails. triedFallback allows a single fallback load per
     * reload.
     */
    private var ready = false
    private var loading = false
    private var triedFallback = false
    /**
     * Read and swapped only on the main thread; finishWaiters replaces the whole list, so a
     * deferred added while completing lands in the new list.
     */
    private var waiters = mutableListOf<CompletableDeferred<Unit>>()
    /**
     * A concurrent map because WebView calls the bridge methods off the main thread.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<String>>()
    private val main = Handler(Looper.getMainLooper())
    private var host: ViewGroup? = null

    /**
     * Read once on first use; any failure leaves an empty string, so onPageFinished skips
     * injection and hasScript is false.
     */
    val script: String by lazy {
        try { context.assets.open("engine.js").bufferedReader().use { it.readText() } } catch (e: Throwable) { "" }
    }
    val hasScript get() = script.isNotEmpty()

    /**
     * Builds the view only on the first call; later calls just reload the existing view.
     */
    fun start() {
        if (webView == null) {
            val wv = WebView(context.applicationContext)
            WebConfig.apply(wv)
            // The JS snippets in callRaw and probeSession call this name, so the two must match.
            wv.addJavascriptInterface(Bridge(), "DeweyBridge")
            wv.webViewClient = Client()
            wv.webChromeClient = object : WebChromeClient() {}
            webView = wv
            // Does nothing until attach has supplied a host.
            place(wv)
        }
        reload()
    }

    /** Puts the engine WebView into [root], behind the other children. */
    fun attach(root: ViewGroup) {
        host = root
        webView?.let { place(it) }
    }

    fun detach(root: ViewGroup) {
        // A detach for some other root leaves the current host in place.
        if (host !== root) return
        host = null
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    private fun place(wv: WebView) {
        val root = host ?: return
        // Already a child of this root, so it is neither removed nor re-added.
        if (wv.parent === root) return
        (wv.parent as? ViewGroup)?.removeView(wv)
        // attached to the window but invisible: a 1x1 surface at the bottom
        // of the host's children
        wv.alpha = 0f
        // Index 0 makes it the first child, drawn beneath its siblings.
        root.addView(wv, 0, FrameLayout.LayoutParams(1, 1))
    }

    /** Boot: load the home page; redirects may lead to sign-in. */
    fun reload() {
        // With no view, start builds one and calls back into reload.
        val wv = webView ?: return start()
        // Resetting triedFallback gives each reload its own single fallback attempt.
        ready = false; loading = true; triedFallback = false
        // The inline document gets the real origin as its base, so the injected engine runs under
        // that origin; onPageFinished skips the sign-in check in practice mode.
        if (practice) {
            wv.loadDataWithBaseURL(
                "$ORIGIN/", "<!doctype html><title>Dewey practice</title>",
                "text/html", "utf-8", null
            )
        } else {
            // Set before every load, not only when the view is built.
            wv.settings.userAgentString = WebConfig.userAgent(wv)
            wv.loadUrl(HOME_PAGE)
        }
    }

    private fun finishWaiters(error: Throwable?) {
        // Swap first so completions that start new waits do not touch the list being walked.
        val list = waiters; waiters = mutableListOf()
        for (w in list) if (error != null) w.completeExceptionally(error) else w.complete(Unit)
    }

    private suspend fun waitReady() {
        if (ready) return
        // A call that arrives mid-load just joins the waiters instead of restarting the load.
        if (webView == null || !loading) start()
        val deferred = CompletableDeferred<Unit>()
        if (ready) return
        waiters.add(deferred)
        try {
            // Errors passed to finishWaiters (Login, Network, Js) surface here unchanged; only the
            // 30 s timeout becomes NotReady.
            withTimeout(30_000L) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            throw EngineError.NotReady
        }
    }

    /** Call an engine op, returning the page's ENVELOPE data as JSON. */
    suspend fun callRaw(op: String, args: JsonObject = JsonObject(emptyMap())): JsonElement =
        withContext(Dispatchers.Main) {
            // practice mode is decided BEFORE readiness: the practice engine
            // answers instantly, so it must never sit behind the web engine's
            // load-and-login (and its 30 s timeout)
            if (practice) Practice.answer(op, args)?.let { return@withContext it }
            // Reached in practice mode only when Practice.answer returned null for this op.
            waitReady()
            val wv = webView ?: throw EngineError.NotReady
            val id = UUID.randomUUID().toString()
            val deferred = CompletableDeferred<String>()
            pending[id] = deferred
            // args.toString() is JSON text; wrapping it in JsonPrimitive prints it as a quoted,
            // escaped JS string, which JSON.parse turns back into an object. op and id are
            // interpolated the same way, so an op grades appears as "grades".
            val argsBlob = JsonPrimitive(args.toString()) // JS string literal
            val js = """
                (function(){ try {
                  SchoologyEngine.callJSON(${JsonPrimitive(op)}, JSON.parse($argsBlob))
                    .then(function(r){ DeweyBridge.resolve(${JsonPrimitive(id)}, r) },
                          function(e){ DeweyBridge.reject(${JsonPrimitive(id)}, String(e)) });
                } catch (e) { DeweyBridge.reject(${JsonPrimitive(id)}, String(e)) } })();
            """.trimIndent()
            val t0 = System.currentTimeMillis()
            // No result callback: the answer arrives only through the bridge.
            wv.evaluateJavascript(js, null)
            val resultJson: String
            try {
                resultJson = withTimeout(120_000L) { deferred.await() }
            } catch (e: TimeoutCancellationException) {
                // Removing the id makes a late resolve from the page a no-op.
                pending.remove(id)
                Log.w(TAG, "$op: no answer after 120 s")
                // A stuck engine is rebuilt by reloading before the failure is reported.
                reload()
                throw EngineError.Js("no answer from the engine")
            } catch (e: EngineError) {
                // After a renderer crash the engine is already being rebuilt on a new view.
                if (webView === wv) reload()
                throw e
            }
            Log.d(TAG, "$op ${System.currentTimeMillis() - t0} ms")

            val env = try {
                // Any parse failure, or a result that is not an object, becomes Js("no result").
                EngineJson.json.parseToJsonElement(resultJson).jsonObject
            } catch (e: Throwable) {
                throw EngineError.Js("no result")
            }
            // A missing or non-boolean ok counts as a failure.
            val ok = (env["ok"] as? JsonPrimitive)?.booleanOrNull == true
            // A success with no data field yields JsonNull.
            if (ok) return@withContext env["data"] ?: JsonNull
            val err = EngineError.from(
                (env["error"] as? JsonPrimitive)?.content.orEmpty(),
                (env["status"] as? JsonPrimitive)?.intOrNull,
                (env["message"] as? JsonPrimitive)?.content
            )
            // A Login error is checked against the live session. Gone marks the engine unready,
            // signals sign-out and then throws Login. Alive means the session works, so the error
            // becomes Http(403). Unknown becomes Network(null).
            if (err == EngineError.Login) {
                when (probeSession(wv)) {
                    SessionProbe.Gone -> { ready = false; onSignedOut?.invoke() }
                    SessionProbe.Alive -> throw EngineError.Http(403)
                    SessionProbe.Unknown -> throw EngineError.Network(null)
                }
            }
            throw err
        }

    /**
     * Can fire more than once, from callRaw and from onPageFinished.
     */
    var onSignedOut: (() -> Unit)? = null

    private enum class SessionProbe { Alive, Gone, Unknown }

    /**
     * Shares pending and the bridge with callRaw. The script always resolves, with unknown by
     * default. Redirects are not followed: an opaque redirect, a 3xx or a 401 means gone, as does
     * a body with sign-in markup. Any other 2xx means alive.
     */
    private suspend fun probeSession(view: WebView): SessionProbe {
        val id = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<String>()
        pending[id] = deferred
        val js = """
            (async function(){
              let v = 'unknown';
              try {
                const r = await fetch('/iapi/course/active', { credentials: 'include', redirect: 'manual' });
                if (r.type === 'opaqueredirect' || (r.status >= 300 && r.status < 400) || r.status === 401) v = 'gone';
                else {
                  const t = await r.text();
                  if (/s-user-login-form|login-container/.test(t)) v = 'gone';
                  else if (r.ok) v = 'alive';
                }
              } catch (e) {}
              DeweyBridge.resolve(${JsonPrimitive(id)}, v);
            })();
        """.trimIndent()
        view.evaluateJavascript(js, null)
        // On the 20 s timeout the id is dropped and the result counts as unknown.
        val v = try { withTimeout(20_000) { deferred.await() } } catch (e: Exception) {
            pending.remove(id); "unknown"
        }
        return when (v) { "gone" -> SessionProbe.Gone; "alive" -> SessionProbe.Alive; else -> SessionProbe.Unknown }
    }

    /** Decode an engine op's payload into a typed DTO via [EngineJson]. */
    suspend inline fun <reified T> call(op: String, args: Map<String, Any?> = emptyMap()): T {
        val data = callRaw(op, jsonArgs(args))
        return try {
            EngineJson.json.decodeFromJsonElement(serializer<T>(), EngineJson.camel(data))
        } catch (e: Exception) {
            throw EngineError.Parse("decode $op: ${e.message}")
        }
    }

    /** Pretty-printed raw payload, or the error text. */
    suspend fun debugCall(op: String, args: JsonObject): String {
        return try {
            val data = callRaw(op, args)
            Json { prettyPrint = true }.encodeToString(JsonElement.serializer(), data)
        } catch (e: EngineError) {
            "error: $e"
        } catch (e: Exception) {
            "error: $e"
        }
    }

    /**
     * Keeps host, so a later start places the new view in the same root.
     */
    fun destroy() {
        webView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        webView = null; ready = false
        finishWaiters(EngineError.NotReady)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun resolve(id: String, json: String) {
            // Removing before completing ignores unknown or timed-out ids and completes each id at
            // most once.
            pending.remove(id)?.complete(json)
        }
        @JavascriptInterface
        fun reject(id: String, message: String) {
            pending.remove(id)?.completeExceptionally(EngineError.Js(message))
        }
    }

    private inner class Client : WebViewClient() {
        /**
         * False lets the view follow every navigation itself, including redirects to sign-in.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false

        override fun onPageFinished(view: WebView, url: String) {
            Log.d(TAG, "page finished: ${Uri.parse(url).host}${Uri.parse(url).path}")
            // Outside practice mode, finishing on a URL that WebConfig does not count as signed in
            // ends loading with Login.
            if (!practice && !WebConfig.isSignedInUrl(url)) {
                // landed on a sign-in page
                loading = false; ready = false
                finishWaiters(EngineError.Login)
                onSignedOut?.invoke()
                return
            }
            // Writes the session cookies to storage after each finished page.
            CookieManager.getInstance().flush()
            // The callback gets the result JSON-encoded, so a boolean true arrives as the text
            // "true".
            view.evaluateJavascript("typeof SchoologyEngine === 'object'") { present ->
                if (present == "true") return@evaluateJavascript done(view, true)
                if (script.isEmpty()) return@evaluateJavascript done(view, false)
                // The trailing void 0 makes the script's completion value undefined, so the
                // callback receives nothing large; the engine object is then checked again.
                view.evaluateJavascript("$script\n;void 0") {
                    view.evaluateJavascript("typeof SchoologyEngine === 'object'") { ok ->
                        done(view, ok == "true")
                    }
                }
            }
        }

        private fun done(view: WebView, success: Boolean) {
            // On the first failure outside practice mode, one fallback page is loaded; its
            // onPageFinished comes back here, and a second failure is reported.
            if (!success && !triedFallback && !practice) {
                triedFallback = true
                view.loadUrl(FALLBACK_PAGE)
                return
            }
            loading = false; ready = success
            Log.d(TAG, if (success) "ready" else "engine.js did not load")
            finishWaiters(if (success) null else EngineError.Js("engine.js did not load"))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors on subresources are ignored; only the main document ends the load.
            if (!request.isForMainFrame) return
            loading = false
            finishWaiters(EngineError.Network(error.description?.toString()))
        }

        /**
         * Returning true keeps the app process alive. This WebView must not be reused, so it is
         * taken out of its host and destroyed, the calls waiting on it fail at once, and a new one
         * is built on the next main-loop turn.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            ready = false; webView = null
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            // A callRaw waiting on this view sees NotReady and, since webView is no longer that
            // view, does not reload again.
            pending.values.forEach { it.completeExceptionally(EngineError.NotReady) }; pending.clear()
            // Posted, so the new view is built after this callback has returned.
            main.post { start() }
            return true
        }
    }

    companion object {
        private const val TAG = "DeweyEngine"
        const val HOST = "fuhsd.schoology.com"
        const val ORIGIN = "https://$HOST"
        /**
         * probeSession fetches this same path, resolved against the current page.
         */
        const val HOME_PAGE = "$ORIGIN/iapi/course/active"
        /** Loaded once when engine.js could not be set up on the first page. */
        private const val FALLBACK_PAGE = "$ORIGIN/home"
    }
}
