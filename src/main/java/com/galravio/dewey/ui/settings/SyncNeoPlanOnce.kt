package com.galravio.dewey.ui.settings

import com.galravio.dewey.AppModel

/** Syncs NeoPlan. */
private suspend fun syncNeoPlanOnce(model: AppModel) {
    // Unlike runNeoPlanSync, this leaves any syncing flag untouched.
    model.syncNeoPlan()
}
