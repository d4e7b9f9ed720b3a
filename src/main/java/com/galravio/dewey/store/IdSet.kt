package com.galravio.dewey.store

/** Section-id sets stored as comma lists ("1,2,3"). */
object IdSet {
    /** The ids in [raw]; blank entries and a null or empty [raw] give none. */
    fun parse(raw: String?): Set<String> =
        raw.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** [raw] with [id] added when absent, removed when present; sorted, as stored. */
    fun toggle(raw: String?, id: String): String =
        parse(raw).let { if (id in it) it - id else it + id }.sorted().joinToString(",")
}
