package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/** A post in a feed; every field is optional. */
@Serializable
data class FeedPost(
    val id: String? = null,
    val author: String? = null,
    val date: String? = null,
    val time: String? = null,
    val bodyMd: String? = null,      // markdown body
)
