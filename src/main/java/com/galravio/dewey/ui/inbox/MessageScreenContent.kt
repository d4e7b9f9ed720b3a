package com.galravio.dewey.ui.inbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.MessageDetail
import com.galravio.dewey.engine.MessageThread
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The message screen's scroll body: a header, then either the unopened-thread
// card, the loaded messages, an error, or a loading skeleton.
@Composable
internal fun MessageScreenContent(
    markRead: Boolean,
    url: String,
    scope: CoroutineScope,
    model: AppModel,
    thread: MessageThread,
    nav: Nav,
    detailState: MutableState<MessageDetail?>,
    ctx: Context,
    errorState: MutableState<EngineError?>,
    pad: PaddingValues,
) {
        ScrollPage(pad) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Prefer the loaded detail's fields, falling back to the thread row.
            val detail = detailState.value
            Text(detail?.subject ?: thread.subject, style = Theme.title, color = C.text)
            (detail?.group ?: thread.group)?.let {
                Text(Course.short(it), style = Theme.subhead, color = C.secondary)
            }
            // Partner line under the course: who the thread is with. Omitted
            // when there are no participants.
            detail?.participants?.takeIf { it.isNotEmpty() }?.let { names ->
                Text("With " + names.joinToString(", "), style = Theme.footnote, color = C.tertiary)
            }
        }

        // Without markRead the thread is only previewed; otherwise show the
        // loaded messages, the load error, or a skeleton while loading.
        val chat = detailState.value
        // A loaded detail takes precedence over any error, so the error branch is reached only
        // while no detail is held. Without markRead, the preview shows even when a detail is
        // already loaded.
        if (!markRead) {
            Card(padding = 16.dp) {
                ThreadPreview(thread)
            }
        } else if (chat != null) {
            // Each message gets its own card, so an empty message list renders nothing below the
            // header.
            chat.messages.forEach { m ->
                Card(padding = 16.dp) {
                    MessageCardContent(m, nav, ctx)
                }
            }
        } else if (errorState.value != null) {
            // errorState is read again here rather than captured, and the enclosing branch has
            // just found it non-null.
            ErrorState(
                error = errorState.value!!,
                url = url,
                onRetry = remember(scope, model, thread) {
                    {
                        // The retry lambda is kept across recompositions and rebuilt only when
                        // scope, model or thread changes.
                        scope.launch {
                            // The reload is handed the same two states, so its outcome decides
                            // which branch this screen shows next.
                            loadThreadDetail(
                                model,
                                thread,
                                detailState,
                                errorState,
                            )
                        }
                    }
                },
                onOpen = remember(nav) { { url2 -> nav.openSheet(SheetTarget(url2)) } },
            )
        } else {
            // Shown while markRead is set and neither a detail nor an error exists yet.
            SkeletonRows(2)
        }
        }
}
