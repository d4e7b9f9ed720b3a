package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/** A material resource with its body, open target and attached files and links. */
@Serializable
data class Material(
    val url: String? = null,
    val kind: String = "",
    val title: String? = null,
    val bodyMd: String? = null,
    val target: String? = null,
    val files: List<FileLink> = emptyList(),
    val links: List<FileLink> = emptyList(),
)
