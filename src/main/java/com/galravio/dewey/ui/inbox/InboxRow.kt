package com.galravio.dewey.ui.inbox

import com.galravio.dewey.engine.GroupPost
import com.galravio.dewey.engine.MessageThread

/** One feed row — a group post, a message thread, or a notice. */
private sealed class InboxRow {
    data class Post(val p: GroupPost) : InboxRow()
    data class Thread(val t: MessageThread) : InboxRow()
    /**
     * Fully qualified because, inside InboxRow, a bare Notice names this nested class.
     */
    data class Notice(val n: com.galravio.dewey.engine.Notice) : InboxRow()
}
