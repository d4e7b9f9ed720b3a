package com.galravio.dewey.neoplan

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * One NeoPlan item as read from its JSON object.
 */
data class NeoPlanItem(
    val id: String,
    /** Read from the `source_id` key. */
    val sourceId: String?,
    val type: String?,
    val work: String?,
    val cleared: Boolean?,
    val removed: Boolean?,
) {
    companion object {
        /** Reads a primitive as a string; a missing key or the literal "null" gives null. */
        private fun fromS(o: JsonObject, k: String): String? {
            val s = (o[k] as? JsonPrimitive)?.content
            // JsonNull is a JsonPrimitive whose content is "null", so an explicit JSON null and
            // the string "null" both come out as null here.
            if (s == null || s == "null") return null
            return s
        }

        /** Parses one object from the JSON; returns null if it is missing, isn't an object or has no id. */
        fun from(e: JsonElement?): NeoPlanItem? {
            val o = e as? JsonObject ?: return null
            // An item without an id is dropped entirely; every other field may be absent.
            val id = fromS(o, "id") ?: return null
            return NeoPlanItem(
                id = id,
                sourceId = fromS(o, "source_id"),
                type = fromS(o, "type"),
                work = fromS(o, "work"),
                cleared = (o["cleared"] as? JsonPrimitive)?.booleanOrNull,
                removed = (o["removed"] as? JsonPrimitive)?.booleanOrNull,
            )
        }
    }
}
