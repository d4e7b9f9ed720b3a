/*
 * Serializable model of a message thread: its id, subject, optional group, participants and
 * messages, each with author, date, body and attachments.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding.
 */
@Serializable
data class MessageDetail(
    val id: String = "",
    val subject: String = "",
    val group: String? = null,
    val participants: List<String> = emptyList(),
    val messages: List<Message> = emptyList(),
) {
    /**
     * Each field is nullable or empty by default, so a partial message entry still decodes.
     */
    @Serializable
    data class Message(
        val author: String? = null,
        val authorId: String? = null,
        val date: String? = null,
        val bodyMd: String? = null,
        val attachments: List<Attachment> = emptyList(),
    )
}
