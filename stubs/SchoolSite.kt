// Stand-in for the school's Schoology site (https://fuhsd.schoology.com) and its sign-in: a small
// HTTP server on 127.0.0.1 that answers the JSON paths engine.js reads, the pages and the files,
// from stubs/school.json. Requests need the session cookie that POST /login sets.
package com.galravio.dewey.stubs

import android.webkit.CookieManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SchoolSite {
    const val ORIGIN = "https://fuhsd.schoology.com"
    /** Messages, notices and feed posts per page. */
    const val PAGE = 5
    private var server: HttpServer? = null
    private var base = ""
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var data: JsonObject = load()

    private fun load(): JsonObject = Json.parseToJsonElement(File("stubs/school.json").readText()).jsonObject

    /** Starts the server once, sets `dewey.school` and returns the base URL. */
    @Synchronized fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { ex ->
                try { handle(ex) } catch (e: Throwable) { send(ex, 500, "text/plain", e.toString().toByteArray()) }
            }
            s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "school-site").apply { isDaemon = true } }
            s.start()
            server = s; base = "http://127.0.0.1:${s.address.port}"
        }
        System.setProperty("dewey.school", base)
        return base
    }

    /** Reloads the data file. */
    fun reset() { data = load() }

    /** Signs in through POST /login and puts the session cookie into CookieManager for [ORIGIN]. */
    fun signIn() {
        val c = URL(start() + "/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.instanceFollowRedirects = false; c.doOutput = true
        c.outputStream.use { it.write("user=student&password=x".toByteArray()) }
        val cookie = c.getHeaderField("Set-Cookie"); c.disconnect()
        CookieManager.getInstance().setCookie(ORIGIN, cookie)
        CookieManager.getInstance().flush()
    }

    /** Ends every session: the next request is signed out. */
    fun endSessions() = sessions.clear()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/login") {
            if (ex.requestMethod == "POST") {
                ex.requestBody.readBytes()
                // Any POST to /login signs in, whatever user and password it carries, whereas the
                // real site checks them. Each sign-in adds a session kept only in memory.
                val token = UUID.randomUUID().toString().replace("-", "")
                sessions.add(token)
                ex.responseHeaders.add("Set-Cookie", "SESS=$token; Path=/")
                return redirect(ex, "/home")
            }
            return html(ex, 200, "Sign in", "<form id=\"s-user-login-form\" method=\"post\" action=\"/login\">" +
                "<input name=\"user\"><input name=\"password\" type=\"password\"><button>Log in</button></form>")
        }
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        val signedIn = cookies.any { it.startsWith("SESS=") && it.removePrefix("SESS=") in sessions }
        // /iapi/course/active is also the engine's home page, so it redirects like a page.
        val api = path.startsWith("/iapi/") && path != "/iapi/course/active"
        if (!signedIn) return if (api) send(ex, 401, "application/json", "{\"error\":\"login\"}".toByteArray()) else redirect(ex, "/login")
        Regex("^/attachment/(\\d+)/").find(path)?.let { return file(ex, it.groupValues[1]) }
        // Every other signed-in page is the same placeholder naming its path, not the site's own
        // page.
        if (!path.startsWith("/iapi/")) return html(ex, 200, "Schoology", "<h1>Schoology</h1><p>$path</p>")
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (status, body) = api(path.removePrefix("/iapi"), q)
        send(ex, status, "application/json", dated(body ?: JsonObject(mapOf("error" to JsonPrimitive(status)))).toString().toByteArray())
    }

    private fun obj(key: String) = data[key]?.jsonObject ?: JsonObject(emptyMap())
    private fun ok(e: JsonElement?) = (if (e == null) 404 else 200) to e
    private fun JsonElement.str(key: String) = (jsonObject[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** One page of a list, with has_more. */
    private fun paged(list: List<JsonElement>, q: Map<String, String>): Pair<List<JsonElement>, Boolean> {
        val p = q["page"]?.toIntOrNull() ?: 0
        return list.drop(p * PAGE).take(PAGE) to (list.size > (p + 1) * PAGE)
    }

    private fun api(p: String, q: Map<String, String>): Pair<Int, JsonElement?> {
        val courses = data["courses"]!!.jsonArray
        fun m(re: String) = Regex("^$re$").find(p)?.groupValues?.get(1)
        val assignments = obj("assignments")
        m("/assignment/(\\d+)")?.let { id ->
            val a = assignments[id]?.jsonObject ?: return 404 to null
            if (a["forbidden"] != null) return 403 to null
            val hidden = setOf("section", "todo", "forbidden", "dropbox", "graded")
            return ok(JsonObject(mapOf("id" to JsonPrimitive(id), "type" to JsonPrimitive("assignment")) + a.filterKeys { it !in hidden }))
        }
        m("/assignment/(\\d+)/dropbox")?.let { return ok(assignments[it]?.jsonObject?.get("dropbox")) }
        m("/course/(\\d+)/grades")?.let { return ok(obj("gradebooks")[it]) }
        m("/course/(\\d+)/materials")?.let { sid ->
            return ok(obj("materials")[if (q["f"] != null) "$sid/${q["f"]}" else sid] ?: if (q["f"] == null) JsonArray(emptyList()) else null)
        }
        m("/rubric/(\\d+)")?.let { return ok(obj("rubrics")[it]) }
        m("/group/(\\d+)/feed")?.let { return ok(JsonArray(paged(obj("feeds")[it]?.jsonArray.orEmpty(), q).first)) }
        m("/messages/(\\d+)")?.let { id ->
            return ok(data["threads"]!!.jsonArray.firstOrNull { it.str("id") == id }?.jsonObject?.filterKeys { it != "from" && it != "unread" }?.let(::JsonObject))
        }
        return when (p) {
            "/course/active" -> ok(JsonObject(mapOf("courses" to courses)))
            "/todo" -> {
                val now = OffsetDateTime.now()
                val events = assignments.filter { (_, a) -> a.jsonObject["todo"] != null }.map { (id, a) ->
                    val sid = a.str("section")
                    val quiz = a.str("type") == "quiz"
                    JsonObject(mapOf(
                        "schoology_id" to JsonPrimitive(id), "title" to a.jsonObject["title"]!!,
                        "course" to JsonPrimitive(courses.firstOrNull { it.str("section_id") == sid }?.str("title")),
                        "section_id" to JsonPrimitive(sid), "due" to dated(a.jsonObject["due"] ?: JsonNull),
                        "graded" to JsonPrimitive(a.jsonObject["graded"]?.jsonPrimitive?.boolean ?: false),
                        "url" to JsonPrimitive("/assignment/$id" + if (quiz) "/assessment" else "")))
                }
                val (overdue, upcoming) = events.partition { e -> e.str("due")?.let { OffsetDateTime.parse(it).isBefore(now) } ?: false }
                ok(JsonObject(mapOf("overdue" to JsonArray(overdue), "upcoming" to JsonArray(upcoming))))
            }
            "/messages" -> {
                val threads = data["threads"]!!.jsonArray.map { t ->
                    val last = t.jsonObject["messages"]!!.jsonArray.last()
                    JsonObject(t.jsonObject.filterKeys { it != "messages" && it != "participants" } + mapOf(
                        "time" to last.jsonObject["date"]!!, "preview" to JsonPrimitive(last.str("body_md")?.take(100)),
                        "url" to JsonPrimitive("/messages/view/${t.str("id")}")))
                }
                val (list, more) = paged(threads, q)
                ok(JsonObject(mapOf("threads" to JsonArray(list), "has_more" to JsonPrimitive(more),
                    "unread_count" to JsonPrimitive(threads.count { it["unread"]?.jsonPrimitive?.boolean == true }))))
            }
            "/notifications" -> {
                val (list, more) = paged(data["notices"]!!.jsonArray, q)
                ok(JsonObject(mapOf("items" to JsonArray(list), "has_more" to JsonPrimitive(more))))
            }
            // Material pages: /iapi + the page's own path.
            else -> ok(obj("pages")[p])
        }
    }

    /** Strings "@D HH:mm" become the ISO date D days from today at HH:mm in the default zone. */
    private fun dated(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { dated(it.value) })
        is JsonArray -> JsonArray(e.map(::dated))
        is JsonPrimitive -> Regex("^@(-?\\d+) (\\d\\d:\\d\\d)$").find(if (e.isString) e.content else "")?.let {
            val z = ZoneId.systemDefault()
            val at = LocalDate.now(z).plusDays(it.groupValues[1].toLong()).atTime(LocalTime.parse(it.groupValues[2])).atZone(z)
            JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(at.toOffsetDateTime()))
        } ?: e
    }

    private fun file(ex: HttpExchange, id: String) {
        val f = obj("files")[id]?.jsonObject ?: return send(ex, 404, "text/plain", "no file".toByteArray())
        val name = f.str("name").orEmpty()
        ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"$name\"")
        when {
            // A pdf entry is a line of text that pdf() turns into a one-page PDF, rather than an
            // uploaded file as on the real site.
            f["pdf"] != null -> send(ex, 200, "application/pdf", pdf(f.str("pdf")!!))
            f["png"] != null -> send(ex, 200, "image/png", Base64.getDecoder().decode(f.str("png")))
            else -> send(ex, 200, "text/plain; charset=utf-8", f.str("text").orEmpty().toByteArray())
        }
    }

    /** A one-page PDF that shows [text]. */
    private fun pdf(text: String): ByteArray {
        val content = "BT /F1 18 Tf 72 720 Td ($text) Tj ET"
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun html(ex: HttpExchange, status: Int, title: String, body: String) =
        send(ex, status, "text/html; charset=utf-8", "<!doctype html><html><head><title>$title</title></head><body>$body</body></html>".toByteArray())

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.add("Location", to)
        send(ex, 302, "text/html", ByteArray(0))
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }
}
