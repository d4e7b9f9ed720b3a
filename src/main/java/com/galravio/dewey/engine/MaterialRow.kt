package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * One material entry. [kind] and [title] are always present; [id] and [url]
 * are optional.
 */
@Serializable
data class MaterialRow(
    val kind: String,
    val title: String,
    val id: String? = null,
    val url: String? = null
) {
    /** Key built from [kind] plus id when present, else url, else title. */
    val key: String get() = "$kind:${id ?: url ?: title}"
}
