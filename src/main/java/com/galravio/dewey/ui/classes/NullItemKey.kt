package com.galravio.dewey.ui.classes

/**
 * Gives null for every item, so no key is supplied.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
