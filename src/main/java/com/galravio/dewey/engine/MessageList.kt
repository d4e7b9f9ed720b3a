/*
 * Serializable shapes of the messages op's answer: one page of threads, with the unread total and
 * a has-more flag. Every field but id has a default, so decoding succeeds when the engine leaves a
 * field out.
 */
package com.galravio.dewey.engine

import com.galravio.dewey.store.Fmt
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of the `messages` op. */
@Serializable
data class MessageList(
    val threads: List<MessageThread> = emptyList(),
    val hasMore: Boolean? = null,
    val unreadCount: Int = 0,
)

/** A message thread as the inbox lists it; only the id is needed (a deep link has no more). */
@Serializable
data class MessageThread(
    val id: String,
    val subject: String = "",
    val group: String? = null,
    val from: String? = null,
    val preview: String? = null,
    val unread: Boolean? = null,
    /** The latest message's moment, an ISO timestamp as the engine sends it under `time`. */
    @SerialName("time") val date: String? = null,
) {
    /**
     * Has no backing field, so it is not serialized and is parsed from date again on each read.
     */
    val time: Date? get() = Fmt.date(date)
}
