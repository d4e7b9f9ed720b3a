// Stand-in for the neo-plan extension API that neoplan/NeoPlanClient.kt calls: an HTTP server on
// 127.0.0.1 keeping items in memory. start() sets the system property dewey.neoplan, which
// NeoPlanClient uses instead of its fixed SERVER. Only the bearer token TOKEN is accepted.
package com.galravio.dewey.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object NeoPlanServer {
    /** The one token the stand-in accepts (a test stores it as NeoPlanClient.token). */
    const val TOKEN = "np_standin-token"

    /** Items by neo-plan id, with the API's fields: id, source_id, section_id, title, due_at, type, work, cleared, removed. */
    val items = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    private var base: String? = null
    private var next = 0

    /** Starts the server once; returns its base URL and sets dewey.neoplan. */
    @Synchronized fun start(): String = (base ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).run {
        createContext("/api/extension/") { ex -> ex.use { handle(it) } }
        start()
        "http://127.0.0.1:${address.port}"
    }).also { base = it; System.setProperty("dewey.neoplan", it) }

    /** Forgets all items. */
    fun reset() = items.clear()

    /** The item kept for a Schoology id, if any. */
    fun bySource(schoologyId: String) = items.values.firstOrNull { it["source_id"] == schoologyId }

    private fun handle(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        // A missing, malformed or unknown token is refused as unauthorized.
        if (auth != "Bearer $TOKEN") return reply(ex, 401, JSONObject().put("error", "invalid token"))
        val path = ex.requestURI.path.removePrefix("/api/extension/").trimEnd('/')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val post = ex.requestMethod == "POST"
        if (!post && path == "items") {
            val ids = ex.requestURI.query.orEmpty().substringAfter("schoology_ids=", "").split(',').toSet()
            return reply(ex, 200, JSONObject().put("items", JSONArray(items.values.filter { it["source_id"] in ids }.map(::JSONObject))))
        }
        if (post && path == "items") {
            val sid = body.optString("schoology_id").takeIf { it.isNotEmpty() } ?: return reply(ex, 400, JSONObject().put("error", "schoology_id"))
            val item = synchronized(this) {
                bySource(sid)?.let { return reply(ex, 200, JSONObject().put("item", JSONObject(it))) }
                val id = "np${++next}"
                mutableMapOf<String, Any?>("id" to id, "source_id" to sid, "section_id" to body.opt("section_id"),
                    "title" to body.opt("title"), "due_at" to body.opt("due_at"), "source_url" to body.opt("source_url"),
                    "type" to body.optString("type", "assignment"), "work" to "todo", "cleared" to false, "removed" to false)
                    .also { items[id] = it }
            }
            return reply(ex, 201, JSONObject().put("item", JSONObject(item)))
        }
        val parts = path.split('/')
        val item = items[parts.getOrNull(1)]
        if (!post || parts.size != 3 || parts[0] != "items" || item == null) return reply(ex, 404, JSONObject().put("error", "not found"))
        val (key, value) = when (parts[2]) {
            "work" -> "work" to body.optString("work").takeIf { it == "todo" || it == "ready" }
            "type" -> "type" to body.optString("type").takeIf { it == "assignment" || it == "exam" }
            "turn-in" -> "cleared" to true
            "put-back" -> "cleared" to false
            else -> return reply(ex, 404, JSONObject().put("error", "not found"))
        }
        item[key] = value ?: return reply(ex, 400, JSONObject().put("error", "bad $key"))
        reply(ex, 200, JSONObject().put("item", JSONObject(item)))
    }

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
