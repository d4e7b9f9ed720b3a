/*
 * Persists recently opened materials in the cache under one key; add() rewrites the list and bumps
 * a snapshot counter that list() reads, so composables showing it recompose.
 */
package com.galravio.dewey.ui.classes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.store.Cache
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** Recently opened materials, newest first, capped at 20. */
object RecentMaterials {
    @Serializable
    data class Entry(val sectionId: String, val row: MaterialRow)

    var version by mutableIntStateOf(0)

    private val entriesSerializer: KSerializer<List<Entry>> = ListSerializer(Entry.serializer())

    fun list(): List<Entry> {
        // Read so that snapshot observers recompose when the list changes.
        version
        /**
         * A null load result yields an empty list.
         */
        return Cache.load("recentMaterials", entriesSerializer)?.first ?: emptyList()
    }

    fun add(sectionId: String, row: MaterialRow) {
        // Dropping any entry with the same row key keeps each material once, so reopening one
        // moves it to the front.
        val l = list().filter { it.row.key != row.key }.toMutableList()
        l.add(0, Entry(sectionId, row))
        Cache.save("recentMaterials", entriesSerializer, l.take(20))
        version++
    }
}
