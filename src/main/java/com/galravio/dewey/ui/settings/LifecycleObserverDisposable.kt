package com.galravio.dewey.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * [DisposableEffectResult] that removes [observer] from [owner]'s lifecycle when disposed — the
 * `DisposableEffect { onDispose { lifecycle.removeObserver(observer) } }` idiom.
 */
class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so the observer never outlives
     * it.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
