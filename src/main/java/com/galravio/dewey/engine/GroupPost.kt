package com.galravio.dewey.engine

import com.galravio.dewey.store.Fmt
import java.util.Date
import kotlinx.serialization.Serializable

/** A [FeedPost] with the group and section it came from. */
@Serializable
data class GroupPost(
    val group: String,
    val sectionId: String,
    val post: FeedPost,
) {
    /**
     * Falls back to date, then body; section "s1" with id "42" gives "s1-42".
     */
    val id: String get() = "$sectionId-${post.id ?: post.date ?: post.bodyMd ?: ""}"
    val `when`: Date? get() = Fmt.date(post.time)
}
