/*
 * Builds a searchable index of the material rows in every class section by walking each section's
 * folders breadth-first through the engine's "materials" call. Results live in Compose state, so
 * the UI sees partial progress. The finished list is cached with a timestamp. Both search and
 * build first load that cache once, and build skips a rebuild when the cache is under a day old
 * and not empty, unless forced.
 */
package com.galravio.dewey.ui.classes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.store.Cache
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

object MaterialIndex {
    @Serializable
    data class Hit(val sectionId: String, val path: String, val row: MaterialRow)

    // Compose-state-backed properties, so the UI recomposes as the index changes;
    // setters stay internal for the build logic below.
    var hits: List<Hit> by mutableStateOf(emptyList())
        internal set
    internal var builtAt: Date? = null
        private set
    var building: Boolean by mutableStateOf(false)
        internal set
    var foldersRead: Int by mutableIntStateOf(0)
        internal set

    /**
     * Ensures the cache is read at most once per process, even if it held nothing.
     */
    private var loaded = false
    private val hitsSerializer = ListSerializer(Hit.serializer())

    private fun loadCached() {
        if (loaded) return
        loaded = true
        Cache.load<List<Hit>>("materialIndex", hitsSerializer)?.let { (h, at) ->
            hits = h
            builtAt = at
        }
    }

    fun search(q: String): List<Hit> {
        loadCached()
        // For "Intro  Notes" this gives ["intro", "notes"]; an empty query gives no words, so
        // all() is true and every non-folder hit matches.
        val words = q.lowercase().split(" ").filter { it.isNotEmpty() }
        return hits.filter { h ->
            h.row.kind != "folder" && words.all { h.row.title.lowercase().contains(it) }
        }
    }

    fun build(model: AppModel, force: Boolean = false) {
        loadCached()
        // Set before the launch, so a second call during a walk returns at once.
        if (building) return
        builtAt?.let { at ->
            if (!force && Date().time - at.time < 86_400_000 && hits.isNotEmpty()) return
        }
        building = true
        foldersRead = 0
        // Each fetch carries its folder path as it descends. Depth is capped to
        // bound traversal.
        model.scope.launch {
            val out = mutableListOf<Hit>()
            for (c in model.classes) {
                // deque of (folderId, path, depth); null folderId = section root
                val queue = ArrayDeque<Triple<String?, String, Int>>()
                queue.add(Triple(null, "", 0))
                while (queue.isNotEmpty()) {
                    // Taking from the front makes the walk breadth-first within a section.
                    val (fid, path, depth) = queue.removeFirst()
                    val args = mutableMapOf("sectionId" to c.sectionId)
                    if (fid != null) args["folderId"] = fid
                    // Tolerant of any single failure.
                    val rows: List<MaterialRow>? = runCatching {
                        val s = model.engine.callRaw("materials", jsonArgs(args))
                        try {
                            EngineJson.json.decodeFromJsonElement(
                                ListSerializer(MaterialRow.serializer()), EngineJson.camel(s)
                            )
                        } catch (e: Exception) {
                            throw EngineError.Parse("decode materials: ${e.message}")
                        }
                    }.getOrNull()
                    // A failed fetch is skipped without counting it, and that folder's subfolders
                    // are never queued.
                    if (rows == null) continue
                    foldersRead += 1
                    for (r in rows) {
                        out.add(Hit(c.sectionId, path, r))
                        val id = r.id
                        // The root is depth 0, so folders down to depth 4 are fetched; rows at
                        // depth 4 are kept, but their subfolders are not queued.
                        if (r.kind == "folder" && id != null && depth < 4) {
                            // For example, "Unit 1" then "Week 2" gives the path "Unit 1 › Week
                            // 2".
                            val next = if (path.isEmpty()) r.title else "$path › ${r.title}"
                            queue.add(Triple(id, next, depth + 1))
                        }
                    }
                    // Publishes a snapshot copy after each folder, so the UI sees progress while
                    // the list keeps growing.
                    hits = out.toList()
                }
            }
            hits = out
            builtAt = Date()
            Cache.save("materialIndex", hitsSerializer, out)
            building = false
        }
    }
}
