package com.galravio.dewey

import com.galravio.dewey.neoplan.NeoPlanClient

/** Turns the item in when [on], otherwise puts it back. */
class SetTurnedInLambda(val on: Boolean) : suspend (String) -> Unit {
    /**
     * Unlike NoteQuizTurnIn, portal failures here propagate to the caller.
     */
    override suspend fun invoke(id: String) {
        if (on) NeoPlanClient.turnIn(id) else NeoPlanClient.putBack(id)
    }
}
