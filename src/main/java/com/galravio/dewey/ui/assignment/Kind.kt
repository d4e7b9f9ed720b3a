package com.galravio.dewey.ui.assignment

/** What kind of assignment this is. */
sealed class Kind {
    data object Quiz : Kind()
    data object Google : Kind()
    /**
     * The link may be absent, so callers must handle a null url.
     */
    data class Outside(val url: String?) : Kind()
    data class Dropbox(val done: Boolean) : Kind()
    data object Unknown : Kind()
}
