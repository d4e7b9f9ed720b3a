package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * A list of notices. Both fields are optional when decoding: `items` defaults to an
 * empty list and `hasMore` to null.
 */
@Serializable
data class NoticeList(
    val items: List<Notice> = emptyList(),
    val hasMore: Boolean? = null,
)
