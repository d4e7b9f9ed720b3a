package com.galravio.dewey.ui.settings

import com.galravio.dewey.AppModel

/**
 * Suspends, so callers need a coroutine scope, not a plain click handler.
 */
private suspend fun schoologySignOut(model: AppModel) {
    model.signOut()
}
