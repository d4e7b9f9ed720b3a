/*
 * Holds one event record with a required id and title; every other field is nullable and defaults
 * to null.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, input that lacks an optional field decodes that field as null.
 */
@Serializable
data class EventItem(
    val schoologyId: String,
    val title: String,
    val course: String? = null,
    val sectionId: String? = null,
    val due: String? = null,
    val graded: Boolean? = null,
    val url: String? = null,
)
