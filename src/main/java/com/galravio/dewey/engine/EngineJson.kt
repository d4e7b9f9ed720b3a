/*
 * Shared JSON helpers for the engine bridge. Decoding skips unknown keys, and camel rewrites
 * snake_case keys at every depth before decoding. toJson and jsonArgs build JSON from plain Kotlin
 * values to pass as op arguments.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** How engine answers are read: unknown keys are skipped, and [camel] first turns the page's
 *  snake_case keys into the camelCase names of the engine classes. */
object EngineJson {
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Matches an underscore only between two letters or digits, so due_at gives dueAt and x_1
     * gives x1, while _id, id_ and a__b keep their underscores.
     */
    private val snake = Regex("(?<=[A-Za-z0-9])_([A-Za-z0-9])")

    /** [e] with every object key, at any depth, in camelCase ("due_at" gives "dueAt"). */
    fun camel(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.entries.associate { (k, v) -> k.replace(snake) { it.groupValues[1].uppercase() } to camel(v) })
        is JsonArray -> JsonArray(e.map(::camel))
        else -> e
    }
}

/** The arguments of an engine op as a JSON object; an empty map gives `{}`. */
fun jsonArgs(args: Map<String, Any?>): JsonObject = toJson(args) as JsonObject

/** Maps, lists, strings, numbers, booleans, null and JSON elements as JSON. */
fun toJson(v: Any?): JsonElement = when (v) {
    // Number covers Int, Long, Double and the rest. Map keys go through toString, so a null key
    // becomes "null". Any other type, such as a Date or a data class, throws.
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> throw IllegalArgumentException("toJson: ${v::class.java.name}")
}
