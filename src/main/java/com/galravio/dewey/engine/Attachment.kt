package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/** An attached file with its URL and title. */
@Serializable
data class Attachment(val url: String, val title: String)
