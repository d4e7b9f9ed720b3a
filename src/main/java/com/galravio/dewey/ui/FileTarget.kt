package com.galravio.dewey.ui

/**
 * A file shown in the in-app file viewer overlay. [title] is the file name shown with it.
 */
data class FileTarget(val url: String, val title: String)
