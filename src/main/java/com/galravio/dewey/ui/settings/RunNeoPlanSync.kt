package com.galravio.dewey.ui.settings

import androidx.compose.runtime.MutableState

import com.galravio.dewey.AppModel

/** Syncs NeoPlan and clears the in-flight syncing flag. */
private suspend fun runNeoPlanSync(model: AppModel, syncing: MutableState<Boolean>) {
    model.syncNeoPlan()
    // Cleared only if syncNeoPlan returns normally; an exception leaves the flag true.
    syncing.value = false
}
