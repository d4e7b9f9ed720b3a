/*
 * Kotlinx-serializable grade record with string fields; day is optional and defaults to null when
 * absent.
 */
package com.galravio.dewey.widget

import kotlinx.serialization.Serializable

@Serializable
data class WidgetGrade(
    val id: String,
    val sectionId: String,
    val title: String,
    val course: String,
    val grade: String,
    val day: String? = null
)
