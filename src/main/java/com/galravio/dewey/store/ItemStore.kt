/*
 * An in-memory map of ItemState by Schoology id, plus a target grade for each class. The real
 * store loads once from a JSON file when it is constructed and writes the whole store back only
 * when save is called. A change made through item or getOrCreate reaches the file only on a later
 * save. The in-memory store never reads or writes a file.
 */
package com.galravio.dewey.store

import java.io.File
import kotlinx.serialization.Serializable

/**
 * The items Dewey tracks, by Schoology id, with your progress on each. [real] is the app's store,
 * saved as JSON in one file; [inMemory] gives practice a store that is never written.
 */
class ItemStore private constructor(private val file: File?) {
    /**
     * The file's shape; both fields have empty defaults, so a file missing either one still
     * decodes.
     */
    @Serializable
    private class Saved(val items: List<ItemState> = emptyList(), val cutoffs: Map<String, Double> = emptyMap())

    /**
     * LinkedHashMap keeps insertion order, so all() and the saved file list items in the order
     * they were loaded or first created.
     */
    private val items = LinkedHashMap<String, ItemState>()
    /**
     * Section id to target grade, as loaded from the file and written back by save.
     */
    private var cutoffs = emptyMap<String, Double>()

    init {
        // A missing or unreadable file starts an empty store.
        file?.takeIf { it.exists() }?.let { f ->
            runCatching { Cache.json.decodeFromString(Saved.serializer(), f.readText()) }.getOrNull()
        }?.let { s -> s.items.forEach { items[it.schoologyId] = it }; cutoffs = s.cutoffs }
    }

    fun item(id: String): ItemState? = items[id]

    fun all(): List<ItemState> = items.values.toList()

    /**
     * An existing entry keeps its old title; the given title is used only when the id is new.
     */
    fun getOrCreate(schoologyId: String, title: String): ItemState =
        items.getOrPut(schoologyId) { ItemState(schoologyId, title) }

    /** The grade a class aims for, when one is stored for it. */
    fun cutoff(sectionId: String): Double? = cutoffs[sectionId]

    fun save() {
        // A store without a file (inMemory) returns here, so practice never touches disk.
        val f = file ?: return
        // The whole store, every item and cutoff, is rewritten on each save.
        Cache.atomicWrite(f, Cache.json.encodeToString(Saved.serializer(), Saved(all(), cutoffs)))
    }

    companion object {
        /**
         * Set by init; reading it before init throws UninitializedPropertyAccessException.
         */
        lateinit var real: ItemStore
            private set

        /** Loads the app's store from [dir] (the app's files dir). */
        fun init(dir: File) { real = ItemStore(File(dir, "items.json")) }

        fun inMemory(): ItemStore = ItemStore(null)
    }
}
