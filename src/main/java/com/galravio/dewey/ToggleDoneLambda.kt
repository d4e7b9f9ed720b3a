package com.galravio.dewey

import com.galravio.dewey.neoplan.NeoPlanClient

/** Sets the item's work state on the portal to [ready]. */
class ToggleDoneLambda(val ready: Boolean) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // Not a toggle: always sends [ready] as given, whatever the current state.
        NeoPlanClient.setWork(id, ready)
    }
}
