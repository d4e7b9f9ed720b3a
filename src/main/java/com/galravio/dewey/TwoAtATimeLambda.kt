package com.galravio.dewey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

// Runs body over every item of list, at most two at a time, and waits for all of them.
class TwoAtATimeLambda(val list: List<Any?>, val body: suspend (Any?) -> Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A new semaphore per call, so the limit of two is not shared across calls.
        val gate = Semaphore(2)
        // With an empty list nothing is launched and this returns at once.
        list.map { x ->
            scope.launch(block = TwoAtATimeItemLambda(gate, body, x))
        }.joinAll()
    }
}
