package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/** A dropbox comment with an optional author. */
@Serializable
data class DropboxComment(val author: String? = null, val text: String = "")
