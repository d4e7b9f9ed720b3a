/*
 * Calls a remote planner API over HTTP on the IO dispatcher, sending a bearer token that is read
 * from and written to Secrets. Every call goes through request, which builds the URL from the
 * dewey.neoplan system property or SERVER, sends an optional JSON body and turns failures into
 * NeoPlanError values. items and addItem parse JSON replies into NeoPlanItem and drop what does
 * not parse, while the other calls ignore the reply body. connected is false while Practice.active
 * is set, but request only checks that a token exists.
 */
package com.galravio.dewey.neoplan

import com.galravio.dewey.engine.Engine
import com.galravio.dewey.engine.Practice
import com.galravio.dewey.engine.toJson
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemType
import com.galravio.dewey.store.Secrets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

// Client for the NeoPlan extension API; the bearer token is kept in Secrets.
object NeoPlanClient {
    const val SERVER = "https://planner.example"

    var token: String?
        get() = Secrets.get("neoplanToken")
        set(v) = Secrets.set("neoplanToken", v)

    val connected: Boolean get() = !Practice.active && token != null

    /**
     * Requires "np_" and then at least eight non-whitespace characters, so "np_abcdefgh" passes
     * and "np_abc" fails.
     */
    fun validToken(t: String): Boolean = t.matches(Regex("^np_\\S{8,}$"))

    /**
     * Keeps the first three and last four characters, so "np_abcdefgh" becomes "np_••••••••efgh";
     * null or tokens of seven characters or fewer give an empty string.
     */
    fun mask(t: String?): String =
        if (t != null && t.length > 7) "${t.take(3)}••••••••${t.takeLast(4)}" else ""

    private suspend fun request(method: String, path: String, body: Map<String, Any?>? = null): String =
        withContext(Dispatchers.IO) {
            // A missing token throws NoToken before any connection is opened.
            val tok = token ?: throw NeoPlanError.NoToken
            // Connection setup and request body failures are reported as Network errors.
            val conn = try {
                val c = URL("${System.getProperty("dewey.neoplan") ?: SERVER}/api/extension/$path").openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = 15_000
                c.readTimeout = 15_000
                c.setRequestProperty("Authorization", "Bearer $tok")
                c.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(toJson(body).toString().toByteArray(Charsets.UTF_8)) }
                }
                c
            } catch (e: Exception) {
                throw NeoPlanError.Network
            }
            try {
                val status = conn.responseCode
                // Statuses outside 2xx become Refused carrying the code.
                if (status !in 200..299) throw NeoPlanError.Refused(status)
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: NeoPlanError) {
                // Rethrown as is, so Refused does not fall into the generic catch below and become
                // Network.
                throw e
            } catch (e: Exception) {
                throw NeoPlanError.Network
            } finally {
                // Runs on success and on every failure after the connection was built.
                conn.disconnect()
            }
        }

    /** Raw response of the today endpoint. */
    suspend fun today(): String = request("GET", "today")

    /** Fetches tracked items by Schoology id, in chunks of 100. */
    suspend fun items(ids: List<String>): List<NeoPlanItem> {
        // Keeps only ids of 1 to 20 digits and removes duplicates, so the comma-joined query needs
        // no escaping; ["12","12","x"] becomes ["12"].
        val clean = ids.filter { it.matches(Regex("^\\d{1,20}$")) }.distinct()
        val out = mutableListOf<NeoPlanItem>()
        for (chunk in clean.chunked(100)) {
            val text = request("GET", "items?schoology_ids=${chunk.joinToString(",")}")
            // A chunk whose reply is not a JSON object with an "items" array is skipped, but a
            // thrown request error aborts the whole loop and discards earlier chunks.
            val arr = runCatching { Json.parseToJsonElement(text).jsonObject["items"] as? JsonArray }.getOrNull()
                ?: continue
            out += arr.mapNotNull { NeoPlanItem.from(it) }
        }
        return out
    }

    suspend fun setWork(id: String, ready: Boolean) {
        request("POST", "items/$id/work", mapOf("work" to if (ready) "ready" else "todo"))
    }

    suspend fun setType(id: String, type: ItemType) {
        request("POST", "items/$id/type", mapOf("type" to type.raw))
    }

    suspend fun turnIn(id: String) { request("POST", "items/$id/turn-in") }
    suspend fun putBack(id: String) { request("POST", "items/$id/put-back") }

    /** Adds an item by schoology_id. Returns the parsed item if present. */
    suspend fun addItem(
        schoologyId: String,
        sectionId: String?,
        title: String,
        due: Date?,
        type: ItemType?,
    ): NeoPlanItem? {
        // The title is cut to 500 characters, and due_at is null when there is no date.
        val body = mutableMapOf<String, Any?>(
            "schoology_id" to schoologyId,
            "section_id" to sectionId,
            "title" to title.take(500),
            "due_at" to due?.let { Fmt.iso(it) },
            "source_url" to "${Engine.ORIGIN}/assignment/$schoologyId",
        )
        // Other types, and none, are left out of the body.
        if (type == ItemType.EXAM || type == ItemType.ASSIGNMENT) body["type"] = type.raw
        val text = request("POST", "items", body)
        val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        // Accepts the item either wrapped under "item" or as the root object itself.
        return NeoPlanItem.from(root["item"]) ?: NeoPlanItem.from(root)
    }
}
