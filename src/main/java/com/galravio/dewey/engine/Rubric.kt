/*
 * Models a serializable grading rubric and its criteria; every field has a default, so input
 * missing any key still decodes.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

@Serializable
data class Rubric(
    val title: String = "",
    val total: Double? = null,
    val earned: Double? = null,
    val criteria: List<Criterion> = emptyList(),
) {
    /**
     * Scores are nullable, so an absent score stays distinct from zero.
     */
    @Serializable
    data class Criterion(
        val title: String = "",
        val max: Double? = null,
        val earned: Double? = null,
        val level: String? = null,
        val comment: String = "",
    )
}
