package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/** A titled link to a file, with an optional extension. */
@Serializable
data class FileLink(
    val title: String,
    val url: String,
    val ext: String? = null,
)
