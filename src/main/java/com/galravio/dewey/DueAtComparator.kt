package com.galravio.dewey

import com.galravio.dewey.store.ItemState

/** Soonest-due first. */
class DueAtComparator : Comparator<ItemState> {
    override fun compare(a: ItemState, b: ItemState): Int {
        // Null maps to Long.MAX_VALUE, so items without a due date sort last.
        return (a.dueAt ?: Long.MAX_VALUE).compareTo(b.dueAt ?: Long.MAX_VALUE)
    }
}
