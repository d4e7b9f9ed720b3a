// Stand-in for the browser engine of android.webkit.WebView under Robolectric (whose own WebView
// runs no script): a shadow that loads pages over HTTP, runs their script with Rhino, binds
// addJavascriptInterface objects, calls the WebViewClient back and gives scripts a fetch that
// sends the CookieManager's cookies. The school origin is mapped onto the school-site stand-in
// (system property dewey.school); URLs are still reported in the school origin. Nothing else
// but 127.0.0.1 is reachable.
package com.galravio.dewey.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowRhinoWebView : ShadowWebView() {
    @RealObject private lateinit var real: WebView
    private val main = Handler(Looper.getMainLooper())
    private val bridges = linkedMapOf<String, Any>()
    private val timers = mutableMapOf<Int, Runnable>()
    private var timerId = 0
    private var scope: ScriptableObject? = null
    private var page: String? = null
    private var pageTitle: String? = null
    private val history = mutableListOf<String>()
    private var at = -1

    /** One HTTP answer; [url] in the school origin. */
    private class Resp(val url: String, val status: Int, val statusText: String, val headers: Map<String, String>,
                       val body: String, val redirected: Boolean, val type: String = "basic")

    /**
     * Unlike WebView, which loads off the UI thread, here the page is fetched and its scripts run
     * in one posted main-looper task, and shouldOverrideUrlLoading is never called, not even on
     * redirects.
     */
    @Implementation override fun loadUrl(url: String) = navigate(url, push = true)
    @Implementation override fun reload() { page?.let { navigate(it, push = false, isReload = true) } }
    @Implementation override fun canGoBack() = at > 0
    @Implementation override fun canGoForward() = at < history.size - 1
    @Implementation override fun goBack() { if (canGoBack()) navigate(history[--at], push = false) }
    @Implementation override fun goForward() { if (canGoForward()) navigate(history[++at], push = false) }
    @Implementation override fun getUrl(): String? = page
    @Implementation override fun getTitle(): String? = pageTitle ?: page

    /**
     * mimeType, encoding and historyUrl are ignored and data is always treated as HTML; WebView
     * would use historyUrl as the history entry, but here baseUrl is pushed instead.
     */
    @Implementation override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        main.post { if (!wasDestroyCalled()) show(baseUrl ?: "about:blank", data, push = true, isReload = false) }
    }

    @Implementation override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        bridges[name] = obj // bound from the next page load on, as in a real WebView
    }

    @Implementation override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        main.post {
            if (wasDestroyCalled()) return@post
            val s = scope ?: newScope("about:blank").also { scope = it }
            val json = run(s, "evaluateJavascript") { c -> NativeJSON.stringify(c, s, c.evaluateString(s, script, "eval", 1, null), null, null) }
            resultCallback?.onReceiveValue(json as? String ?: "null")
        }
    }

    @Implementation override fun destroy() {
        super.destroy()
        scope = null
        timers.values.forEach(main::removeCallbacks); timers.clear()
    }

    /** Main-frame GET with cookies, following redirects; then the page shows (or downloads, or fails). */
    private fun navigate(url: String, push: Boolean, isReload: Boolean = false) { main.post {
        if (wasDestroyCalled()) return@post
        val r = try { http(url, "GET", emptyMap(), null, follow = true) } catch (e: IOException) {
            val req = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true
                override fun isRedirect() = false; override fun hasGesture() = false
                override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
            }
            val err = object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription(): CharSequence = e.toString()
            }
            // Every I/O failure, even an address out of reach, gives ERROR_CONNECT, and HTTP error
            // statuses show as ordinary pages without WebView's onReceivedHttpError call.
            webViewClient?.onReceivedError(real, req, err)
            return@post
        }
        val cd = r.headers["content-disposition"]; val mime = r.headers["content-type"]?.substringBefore(';')?.trim()
        if (cd?.startsWith("attachment", true) == true || mime == "application/octet-stream" || mime == "application/pdf") {
            // contentLength is the decoded text's char count, not the Content-Length that WebView
            // passes.
            downloadListener?.onDownloadStart(r.url, settings.userAgentString, cd, mime, r.body.length.toLong())
            return@post
        }
        show(r.url, r.body, push, isReload)
    } }

    /** A page is shown: fresh script scope, onPageStarted, its scripts, onPageFinished. */
    private fun show(url: String, html: String, push: Boolean, isReload: Boolean) {
        if (push) { while (history.size > at + 1) history.removeAt(history.size - 1); history += url; at++ }
        else if (at >= 0) history[at] = url
        page = url
        pageTitle = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1)?.trim()
        timers.values.forEach(main::removeCallbacks); timers.clear()
        val s = newScope(url).also { scope = it }
        webViewClient?.onPageStarted(real, url, null)
        for (m in Regex("<script\\b([^>]*)>(.*?)</script>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(html)) {
            val attrs = m.groupValues[1]
            val type = Regex("type\\s*=\\s*[\"']?([^\"'\\s>]+)", RegexOption.IGNORE_CASE).find(attrs)?.groupValues?.get(1)
            // type=module scripts are run as classic scripts.
            if (type != null && !type.contains("javascript", true) && type != "module") continue
            val src = Regex("src=[\"']([^\"']+)", RegexOption.IGNORE_CASE).find(attrs)?.groupValues?.get(1)
            val code = if (src == null) m.groupValues[2] else try { http(resolve(url, src), "GET", emptyMap(), null, true).body } catch (e: IOException) { continue }
            run(s, src ?: url) { c -> c.evaluateString(s, code, src ?: url, 1, null) }
        }
        // The title comes only from the title tag, so a script that sets document.title changes
        // nothing, unlike in WebView.
        pageTitle?.let { webChromeClient?.onReceivedTitle(real, it) }
        webViewClient?.doUpdateVisitedHistory(real, url, isReload)
        webViewClient?.onPageFinished(real, url)
    }

    /** Runs [block] in a Rhino context, then the microtasks; a script error is logged and gives null. */
    private fun run(s: Scriptable, what: String, block: (Context) -> Any?): Any? {
        val c = Context.enter()
        try {
            c.languageVersion = Context.VERSION_ECMASCRIPT
            c.isInterpretedMode = true
            return try { block(c) } catch (e: RhinoException) { Log.w(TAG, "$what: ${e.details()}\n${e.scriptStackTrace}"); null }
            finally { if (scope === s) try { c.processMicrotasks() } catch (e: RhinoException) { Log.w(TAG, "$what: ${e.details()}") } }
        } finally { Context.exit() }
    }

    private fun newScope(url: String): ScriptableObject {
        val c = Context.enter()
        try {
            c.languageVersion = Context.VERSION_ECMASCRIPT
            c.isInterpretedMode = true
            val s = c.initStandardObjects()
            fun def(o: Scriptable, name: String, f: (Array<Any?>) -> Any?) =
                ScriptableObject.putProperty(o, name, LambdaFunction(s, name, 0) { _, _, _, a -> f(a) })
            def(s, "__log") { a -> Log.i(TAG, a.joinToString(" ") { Context.toString(it) }); Undefined.instance }
            // Only a callback function and a delay are taken: browsers also accept a string of
            // code and extra arguments, and there is no setInterval.
            def(s, "setTimeout") { a ->
                val id = ++timerId
                val r = Runnable { timers.remove(id); run(s, "setTimeout") { c -> (a[0] as Function).call(c, s, s, arrayOf()) } }
                timers[id] = r; main.postDelayed(r, (a.getOrNull(1) as? Number)?.toLong() ?: 0L); id
            }
            def(s, "clearTimeout") { a -> timers.remove((a.getOrNull(0) as? Number)?.toInt())?.let(main::removeCallbacks); Undefined.instance }
            // __fetch(url, method, headersJson, body, redirect, callback): the answer comes back
            // as JSON text on a later main-looper turn, as a real network answer would.
            def(s, "__fetch") { a ->
                val answer = try {
                    val (u, method, hs, body, redirect) = a.map { if (it == null || it is Undefined) null else Context.toString(it) }
                    val h = JSONObject(hs!!).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
                    // redirect 'error' is handled like 'follow' here, whereas fetch rejects on a
                    // redirect in that mode.
                    val r = http(resolve(page ?: url, u!!), method!!, h, body, redirect != "manual")
                    JSONObject().put("url", r.url).put("status", r.status).put("statusText", r.statusText)
                        .put("headers", JSONObject(r.headers)).put("body", r.body).put("redirected", r.redirected).put("type", r.type)
                } catch (e: IOException) { JSONObject().put("error", e.toString()) }
                main.post { if (scope === s) run(s, "fetch") { c -> (a[5] as Function).call(c, s, s, arrayOf(answer.toString())) } }
                Undefined.instance
            }
            for ((name, obj) in bridges) {
                val o = c.newObject(s)
                for (m in obj.javaClass.methods) if (m.isAnnotationPresent(JavascriptInterface::class.java)) {
                    m.isAccessible = true
                    def(o, m.name) { a ->
                        val args = m.parameterTypes.mapIndexed { i, t -> Context.jsToJava(a.getOrElse(i) { null }, t) }
                        Context.javaToJS(m.invoke(obj, *args.toTypedArray()), s)
                    }
                }
                ScriptableObject.putProperty(s, name, o)
            }
            ScriptableObject.putProperty(s, "__href", url)
            c.evaluateString(s, PRELUDE, "prelude", 1, null)
            return s
        } finally { Context.exit() }
    }

    /** One request with the CookieManager's cookies for [url0] (school origin), storing Set-Cookie. */
    private fun http(url0: String, method0: String, headers: Map<String, String>, body0: String?, follow: Boolean): Resp {
        var url = url0; var method = method0; var body = body0
        for (hop in 0..20) {
            val c = URL(netUrl(url)).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.requestMethod = method
            headers.forEach(c::setRequestProperty)
            CookieManager.getInstance().getCookie(url)?.let { c.setRequestProperty("Cookie", it) }
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
            val status = c.responseCode
            c.headerFields.entries.filter { it.key.equals("Set-Cookie", true) }
                .forEach { e -> e.value.forEach { CookieManager.getInstance().setCookie(url, it) } }
            val loc = c.getHeaderField("Location")
            if (status in 300..399 && loc != null) {
                c.disconnect()
                if (!follow) return Resp(url, 0, "", emptyMap(), "", false, "opaqueredirect")
                if (status != 307 && status != 308) { method = "GET"; body = null }
                url = schoolUrl(resolve(url, loc)); continue
            }
            // The body is always decoded as UTF-8, whatever charset the Content-Type names.
            val text = (if (status >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            val h = c.headerFields.filterKeys { it != null }.entries.associate { it.key.lowercase() to it.value.joinToString(", ") }
            return Resp(url, status, c.responseMessage ?: "", h, text, hop > 0).also { c.disconnect() }
        }
        throw IOException("too many redirects: $url0")
    }

    companion object {
        private const val TAG = "RhinoWebView"

        private fun resolve(base: String, ref: String): String =
            try { URI(base).resolve(ref.trim()).toString() } catch (e: Exception) { ref }

        /** The address actually requested: the school origin on the stand-in, else only loopback. */
        private fun netUrl(url: String): String {
            val u = Uri.parse(url)
            if (u.scheme == "https" && u.host == Uri.parse(SchoolSite.ORIGIN).host && u.port == -1) {
                val base = System.getProperty("dewey.school") ?: throw IOException("dewey.school is not set: $url")
                return base.trimEnd('/') + url.substring(SchoolSite.ORIGIN.length)
            }
            if (u.scheme == "http" && (u.host == "127.0.0.1" || u.host == "localhost")) return url
            throw IOException("no network here: $url")
        }

        /** A stand-in address given back in the school origin. */
        private fun schoolUrl(url: String): String {
            val base = System.getProperty("dewey.school")?.trimEnd('/') ?: return url
            return if (url == base || url.startsWith("$base/") || url.startsWith("$base?")) SchoolSite.ORIGIN + url.substring(base.length) else url
        }

        /**
         * Pages get no DOM: document finds no elements, location has only href, origin and
         * pathname and assigning it does not navigate, and responses lack blob, arrayBuffer and
         * clone.
         */
        private val PRELUDE = """
            var window = this, self = this;
            var console = { log: __log, info: __log, warn: __log, error: __log, debug: __log };
            var document = { title: '', body: { innerText: '' }, querySelectorAll: function () { return []; }, querySelector: function () { return null; } };
            var location = (function (h) {
              var m = /^([a-z]+:\/\/[^\/?#]+)([^?#]*)/i.exec(h);
              return { href: h, origin: m ? m[1] : 'null', pathname: m ? (m[2] || '/') : h };
            })(__href);
            function fetch(url, init) {
              init = init || {};
              return new Promise(function (resolve, reject) {
                __fetch(String(url), String(init.method || 'GET').toUpperCase(), JSON.stringify(init.headers || {}),
                  init.body == null ? null : String(init.body), init.redirect || 'follow', function (t) {
                    var r = JSON.parse(t);
                    if (r.error) return reject(new TypeError('Failed to fetch (' + r.error + ')'));
                    resolve({ ok: r.status >= 200 && r.status < 300, status: r.status, statusText: r.statusText, url: r.url,
                      redirected: r.redirected, type: r.type,
                      headers: { get: function (n) { var v = r.headers[String(n).toLowerCase()]; return v === undefined ? null : v; } },
                      text: function () { return Promise.resolve(r.body); },
                      json: function () { return Promise.resolve(r.body).then(function (b) { return JSON.parse(b); }); } });
                  });
              });
            }
        """.trimIndent()
    }
}
