package com.galravio.dewey.ui.todo

import com.galravio.dewey.store.ItemState

/** A titled, keyed group of to-do items, with the id of the section it belongs to, if any. */
internal data class Group(
    val key: String,
    val title: String,
    val items: List<ItemState>,
    val sectionId: String? = null
)
