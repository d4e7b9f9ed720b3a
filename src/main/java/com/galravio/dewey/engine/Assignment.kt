/*
 * Holds one assignment's details, attachments, submission state and quiz info as an immutable
 * record read from serialized data.
 */
package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that leaves out any key.
 */
@Serializable
data class Assignment(
    val id: String = "",
    val title: String? = null,
    val type: String? = null,
    val due: String? = null,
    val instructionsMd: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val submission: SubmissionStatus? = null,
    val dropboxUrl: String? = null,
    val quiz: QuizInfo? = null,
)
