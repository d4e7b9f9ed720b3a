/*
 * Checks EngineJson.camel's key renaming and jsonArgs' conversion of Kotlin maps into JSON.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class EngineJsonTest {
    @Test fun camelRenamesKeysAtEveryDepthOnly() {
        val raw = Json.parseToJsonElement("""{"due_at":"x","item_list":[{"section_id":"snake_value"}],"hasMore":true}""")
        // Keys are renamed inside nested objects and arrays, but values keep their underscores and
        // already camel keys stay as they are.
        assertEquals("""{"dueAt":"x","itemList":[{"sectionId":"snake_value"}],"hasMore":true}""", EngineJson.camel(raw).toString())
    }

    @Test fun argsBecomeJson() {
        assertEquals("{}", jsonArgs(emptyMap()).toString())
        // Nested maps and lists, numbers, booleans and null each keep their JSON type, and key
        // order follows the map.
        assertEquals("""{"id":"7","page":0,"opts":{"drop":["a"],"w":null,"on":true}}""",
            jsonArgs(mapOf("id" to "7", "page" to 0, "opts" to mapOf("drop" to listOf("a"), "w" to null, "on" to true))).toString())
    }
}
