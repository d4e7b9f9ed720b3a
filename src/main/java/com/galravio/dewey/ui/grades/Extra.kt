package com.galravio.dewey.ui.grades

import java.util.UUID

/**
 * An extra grade entry: points earned out of points possible, within a category.
 */
private data class Extra(
    val id: String = UUID.randomUUID().toString(),
    val category: String,
    val title: String = "",
    val earned: String = "",
    val possible: String = "100",
)
