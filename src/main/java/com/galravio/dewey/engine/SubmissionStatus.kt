/*
 * Serializable submission state string with optional late and quiz flags, which default to null
 * when absent.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

@Serializable
data class SubmissionStatus(
    val state: String,
    val late: Boolean? = null,
    val quiz: Boolean? = null,
)
