/*
 * Serializable notice record holding text, an optional date string and attached link items.
 */
package com.galravio.dewey.engine

import com.galravio.dewey.store.Fmt
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    val key: String,
    val type: String = "",
    val course: String? = null,
    val sectionId: String? = null,
    val text: String = "",
    val date: String? = null,
    val items: List<Item> = emptyList(),
) {
    /**
     * Recomputed from date on every access, and not serialized because it has no backing field.
     */
    val time: Date? get() = Fmt.date(date)

    @Serializable
    data class Item(
        val title: String,
        val url: String,
        val kind: String = "other",
    )
}
