package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * Pointer to the rubric attached to an assignment, and to the student's results
 * against it.
 */
@Serializable
data class RubricRef(
    val rubricId: String? = null,
    val enrollmentId: String? = null,
)
