package com.galravio.dewey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Runs [body] on [x] while holding a permit of [gate]. */
class TwoAtATimeItemLambda(val gate: Semaphore, val body: suspend (Any?) -> Any?, val x: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // withPermit releases the permit even when body throws or is cancelled, freeing the slot.
        gate.withPermit { body(x) }
    }
}
