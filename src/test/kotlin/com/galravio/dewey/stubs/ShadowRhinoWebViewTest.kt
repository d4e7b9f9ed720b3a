package com.galravio.dewey.stubs

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The WebView stand-in's page path: redirect, page script, fetch with cookies, bridge, evaluateJavascript. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // DeweyApp does not compile yet
class ShadowRhinoWebViewTest {
    @Test fun pageScriptFetchesWithTheSessionAndCallsTheBridge() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> ex.use {
                if (ex.requestURI.path == "/start") ex.responseHeaders.add("Location", "/page")
                ex.responseHeaders.add("Set-Cookie", "b=2; Path=/")
                val body = if (ex.requestURI.path == "/page") "<title>T</title><script>fetch('/data', {method: 'POST', body: 'x'})" +
                    ".then(r => r.json()).then(d => Bridge.got(`\${d.cookie} \${location.pathname}`))</script>"
                else """{"cookie":"${ex.requestHeaders.getFirst("Cookie")}"}"""
                ex.sendResponseHeaders(if (ex.requestURI.path == "/start") 302 else 200, 0)
                ex.responseBody.write(body.toByteArray())
            } }
            start()
        }
        System.setProperty("dewey.school", "http://127.0.0.1:${server.address.port}")
        CookieManager.getInstance().setCookie("https://fuhsd.schoology.com", "a=1; Path=/")
        val got = mutableListOf<String>()
        val wv = WebView(ApplicationProvider.getApplicationContext())
        wv.addJavascriptInterface(object {
            @JavascriptInterface fun got(s: String) { got += s }
            fun hidden() {}
        }, "Bridge")
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) { got += url }
        }
        wv.loadUrl("https://fuhsd.schoology.com/start")
        wv.evaluateJavascript("[typeof Bridge.hidden, document.title === '' && 1 + 1]") { got += it }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)
        assertEquals(listOf("https://fuhsd.schoology.com/page", "[\"undefined\",2]", "a=1; b=2 /page"), got)
        assertEquals("T", wv.title)
    }
}
