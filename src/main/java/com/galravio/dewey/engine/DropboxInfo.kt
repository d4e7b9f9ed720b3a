package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

// The graded calendar event behind a dropbox: its grade and any comments.

@Serializable
data class DropboxInfo(
    val grade: String? = null,
    // Entries like "Revision N submitted/resubmitted" are filtered out of
    // teacherComments; a comment containing that text mid-body isn't filtered
    // (only a leading match counts).
    val comments: List<DropboxComment> = emptyList(),
) {
    val teacherComments: List<DropboxComment>
        get() = comments.filterNot {
            // Case-insensitive and anchored only at the start, so "REVISION 2 Resubmitted late" is
            // still dropped. The regex is rebuilt for every comment on every access.
            Regex("""(?i)^revision \d+ (submitted|resubmitted)""").containsMatchIn(it.text)
        }
}
