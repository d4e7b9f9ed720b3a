package com.galravio.dewey

import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.ItemType

/**
 * Sets the portal type of the given item id; failures propagate to the caller.
 */
class SetTypeLambda(val type: ItemType) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        NeoPlanClient.setType(id, type)
    }
}
