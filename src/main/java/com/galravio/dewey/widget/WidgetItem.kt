/*
 * Kotlinx-serializable item record; due is an optional Long, and isTest and marked default to
 * false.
 */
package com.galravio.dewey.widget

import kotlinx.serialization.Serializable

@Serializable
data class WidgetItem(
    val id: String,
    val title: String,
    val course: String,
    val due: Long? = null,
    val isTest: Boolean = false,
    val marked: Boolean = false
)
