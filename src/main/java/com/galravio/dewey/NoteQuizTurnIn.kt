package com.galravio.dewey

import com.galravio.dewey.neoplan.NeoPlanClient
import kotlinx.coroutines.CoroutineScope

/** Turns in one note quiz on the portal, ignoring any failure. */
class NoteQuizTurnIn(val id: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every exception is swallowed, so a failed turn-in never reaches the caller.
        kotlin.runCatching { NeoPlanClient.turnIn(id) }
    }
}
