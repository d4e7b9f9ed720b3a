/*
 * Defines each navigable destination as a subtype of one sealed class, with data classes carrying
 * the ids or objects their screen needs.
 */
package com.galravio.dewey.ui

import com.galravio.dewey.engine.MaterialRow
import com.galravio.dewey.engine.MessageThread

/**
 * A data class's key includes every constructor property, so CourseGrades("42") keys as
 * "CourseGrades(sectionId=42)" and routes with equal fields share a key.
 */
sealed class Route {
    data object Settings : Route()
    data class SettingsPage(val page: com.galravio.dewey.ui.SettingsPage) : Route()
    data class Assignment(val id: String) : Route()
    data class CourseGrades(val sectionId: String) : Route()
    data class GradeDetail(val sectionId: String, val itemId: String) : Route()
    data class Materials(
        val sectionId: String, val folderId: String?,
        val title: String, val trail: List<String>,
    ) : Route()
    data class MaterialPage(val row: MaterialRow) : Route()
    data class Message(val thread: MessageThread) : Route()

    data object Developer : Route()

    /** Stable identity string for this route, derived from toString(). */
    val key: String get() = toString()
}
