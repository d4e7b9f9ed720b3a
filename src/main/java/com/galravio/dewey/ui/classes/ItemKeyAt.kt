package com.galravio.dewey.ui.classes

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    /**
     * Maps a list index to its item's key; index must be in range.
     */
    override fun invoke(index: Int) = key(items[index])
}
