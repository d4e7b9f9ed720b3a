package com.galravio.dewey

import com.galravio.dewey.store.ItemState

/** Oldest-checked first; items never checked (null timestamp) come first. */
class StatusCheckedAtComparator : Comparator<ItemState> {
    override fun compare(a: ItemState, b: ItemState): Int {
        // Null maps to 0, so never-checked items sort before any positive timestamp.
        return (a.statusCheckedAt ?: 0L).compareTo(b.statusCheckedAt ?: 0L)
    }
}
