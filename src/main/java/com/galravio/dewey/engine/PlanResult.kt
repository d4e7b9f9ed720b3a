package com.galravio.dewey.engine

import kotlinx.serialization.Serializable

/** A plan result: a required status and an optional `need` value. */
@Serializable
data class PlanResult(
    val status: String,
    val need: Double? = null,
)
