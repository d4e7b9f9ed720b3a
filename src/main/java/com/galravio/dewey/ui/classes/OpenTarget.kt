package com.galravio.dewey.ui.classes

import com.galravio.dewey.ui.FileTarget

/** What tapping a link opens: a file or a web URL. */
sealed class OpenTarget {
    /**
     * Sealed, so an exhaustive when must handle both FileOpen and Web.
     */
    data class FileOpen(val f: FileTarget) : OpenTarget()
    data class Web(val url: String) : OpenTarget()
}
