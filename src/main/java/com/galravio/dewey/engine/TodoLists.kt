/*
 * Groups events into overdue and upcoming lists, both empty by default.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either list is absent.
 */
@Serializable
data class TodoLists(
    val overdue: List<EventItem> = emptyList(),
    val upcoming: List<EventItem> = emptyList(),
)
