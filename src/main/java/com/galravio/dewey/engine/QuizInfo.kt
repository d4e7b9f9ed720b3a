/*
 * Holds a serializable quiz summary with timing, score and per-attempt records. Every field has a
 * default, so kotlinx.serialization decodes input that omits any field, with state falling back to
 * not_started and attempts to an empty list.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * 测验的信息摘要。
 */
@Serializable
data class QuizInfo(
    val title: String? = null,
    val instructions: String? = null,
    val attemptsAllowed: Int? = null,
    val attemptsTaken: Int = 0,
    val timeLimitMin: Double? = null,
    val opensAt: String? = null,
    val closesAt: String? = null,
    val overdue: Boolean? = null,
    val score: Double? = null,
    val maxPoints: Double? = null,
    val letter: String? = null,
    /** 测验状态，默认 not_started */
    val state: String = "not_started",
    val attempts: List<Attempt> = emptyList(),
) {
    /**
     * Unlike the outer fields, n and finished have no defaults, so decoding fails when either is
     * absent; canView falls back to false.
     */
    @Serializable
    data class Attempt(
        val n: Int,
        val finished: Boolean,
        val at: String? = null,
        val minutes: Double? = null,
        /** 是否可以查看 */
        val canView: Boolean = false,
    )
}
