/*
 * Pairs a URL with an optional assignment id and flag.
 */
package com.galravio.dewey.ui

data class SheetTarget(
    val url: String,
    val assignmentId: String? = null,
    val google: Boolean = false,
)
