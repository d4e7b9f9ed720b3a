package com.galravio.dewey.ui.inbox

import androidx.compose.runtime.MutableState
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.MessageDetail
import com.galravio.dewey.engine.MessageThread
import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the message screen's load step with the given state holders.
internal fun loadMessageTask(
    model: AppModel,
    thread: MessageThread,
    detail: MutableState<MessageDetail?>,
    error: MutableState<EngineError?>,
    load: suspend (AppModel, MessageThread, MutableState<MessageDetail?>, MutableState<EngineError?>) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    load(model, thread, detail, error)
}
