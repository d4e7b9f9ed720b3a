package com.galravio.dewey.ui.classes

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type; index must be in range.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
