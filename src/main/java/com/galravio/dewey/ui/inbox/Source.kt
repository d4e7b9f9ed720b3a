package com.galravio.dewey.ui.inbox

/** Which feed to show. */
private enum class Source {
    /**
     * Only two feeds, although InboxRow has three variants; there is no POSTS value.
     */
    MESSAGES,

    NOTICES,
}
