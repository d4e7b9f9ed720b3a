package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * The parsed grade record for one course section: overall standing, category
 * breakdown, individual items and the trend history.
 */
@Serializable
data class CourseGrade(
    val period: String? = null,
    val pct: Double? = null,             // overall percentage
    val letter: String? = null,          // overall letter
    val mode: String = "",
    val categories: List<Category> = emptyList(),
    val items: List<Item> = emptyList(),
    val history: List<Point> = emptyList(),   // trend line
    val periods: List<String> = emptyList(),
) {
    /**
     * When decoding a Category, missing earned and possible become 0.0, but weight, pct and floor
     * stay null. A missing floorStatus becomes "none", so input without floor data still decodes.
     */
    @Serializable
    data class Category(
        val title: String,
        val weight: Double? = null,
        val earned: Double = 0.0,
        val possible: Double = 0.0,
        val pct: Double? = null,
        val floor: Double? = null,
        val floorStatus: String = "none",
    )

    /**
     * Only id is required to decode an Item. The score fields default to null rather than 0.0, so
     * a missing score stays distinct from a zero.
     */
    @Serializable
    data class Item(
        val id: String,
        val category: String = "",
        val title: String = "",
        val due: String? = null,
        val grade: String = "",
        val comment: String = "",
        val rubric: RubricRef? = null,
        val earned: Double? = null,
        val possible: Double? = null,
        val pct: Double? = null,
        val impact: Double? = null,
    ) { val hasFeedback: Boolean get() = comment.isNotEmpty() }

    /**
     * One point in the trend line: the [day] it belongs to, the percentage at that
     * point if known, and the item labels attached to it.
     */
    @Serializable
    data class Point(
        val day: String? = null,
        val pct: Double? = null,
        val items: List<String> = emptyList(),
    )
}
