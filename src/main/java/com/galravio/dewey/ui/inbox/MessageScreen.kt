/*
 * Shows one message thread on a detail page, either as a read-only preview or as its full list of
 * messages fetched from the engine. MessageScreen holds the fetched detail and any load error in
 * two MutableState holders remembered per thread id, and marks the thread seen locally. Only when
 * Inbox.markRead is on does it start a keyed effect, built by loadMessageTask, that runs
 * loadThreadDetail. MessageScreenContent reads those same holders to pick a preview, the messages,
 * an error or a skeleton, and its retry hands them back to loadThreadDetail, so every load writes
 * where the screen reads. MessageCardContent draws each message with its body and attachment
 * links.
 */
package com.galravio.dewey.ui.inbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.Engine
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.MessageDetail
import com.galravio.dewey.engine.MessageThread
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.Inbox
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.theme.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A message thread: its messages once loaded (only when [Inbox.markRead] lets the app open it), else its preview. */
@Composable
fun MessageScreen(thread: MessageThread) {
    val model = model
    val nav = nav
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on thread.id, so opening another thread starts with an empty detail and error instead
    // of showing the previous thread's under the new header.
    val detail = remember(thread.id) { mutableStateOf<MessageDetail?>(null) }
    val error = remember(thread.id) { mutableStateOf<EngineError?>(null) }
    // Read once per composition, and the same value picks both whether to load and which branch
    // the content shows.
    val markRead = Inbox.markRead
    // markSeen runs on every open, even with markRead off, so the local NEW tag clears without
    // loading the thread.
    LaunchedEffect(thread.id) { model.inbox.markSeen(thread.id) }
    // Loading the thread on Schoology marks it read there, so it loads only when the setting allows.
    if (markRead) LaunchedEffect(thread.id, block = loadMessageTask(model, thread, detail, error, ::loadThreadDetail))
    // The url handed to the content is the thread's page on the site, built from Engine.ORIGIN and
    // the id, and the error state receives it.
    DetailScaffold("Message") { pad ->
        MessageScreenContent(markRead, "${Engine.ORIGIN}/messages/view/${thread.id}", scope, model, thread, nav, detail, ctx, error, pad)
    }
}

/** Loads the thread's messages with the engine's `message` op into [detail], or the failure into [error]. */
internal suspend fun loadThreadDetail(
    model: AppModel,
    thread: MessageThread,
    detail: MutableState<MessageDetail?>,
    error: MutableState<EngineError?>,
) {
    try {
        // The request is just the op name and the thread id, and the generic call types the result
        // as MessageDetail.
        detail.value = model.engine.call<MessageDetail>("message", mapOf("id" to thread.id))
        // Clearing the error after a success means a retry that works leaves no stale failure
        // behind.
        error.value = null
    } catch (e: EngineError) {
        // Only EngineError is caught, so any other exception reaches the launching coroutine. On
        // failure, a detail loaded earlier is kept, and the content still prefers it over the
        // error.
        error.value = e
    }
}

/** The unopened thread as the inbox lists it: sender, time and preview. */
@Composable
internal fun ThreadPreview(thread: MessageThread) {
    // Top alignment keeps the time level with the first line when the sender name wraps.
    Row(verticalAlignment = Alignment.Top) {
        Text(thread.from ?: "", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text, modifier = Modifier.weight(1f))
        thread.time?.let { Text(Fmt.dayTime(it), style = Theme.footnote, color = c.tertiary) }
    }
    // A null or blank preview is skipped together with its spacer, so no gap is left above the
    // note.
    thread.preview?.takeIf { it.isNotBlank() }?.let {
        Spacer(Modifier.size(10.dp))
        Text(it, style = Theme.body, color = c.text)
    }
    Spacer(Modifier.size(10.dp))
    // MessageScreenContent calls this view only when markRead is off, which is the case this note
    // explains.
    Text("Opening the whole thread marks it read on Schoology, so it opens here only when Settings › Inbox allows that.",
        style = Theme.footnote, color = c.tertiary)
}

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
        // pad comes from DetailScaffold's content lambda and is passed straight to the scroll
        // page.
        ScrollPage(pad) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Prefer the loaded detail's fields, falling back to the thread row.
            val detail = detailState.value
            // Example: before the load finishes, the subject comes from the thread row, and once a
            // detail with a non-null subject arrives, it replaces the row's subject.
            Text(detail?.subject ?: thread.subject, style = Theme.title, color = c.text)
            (detail?.group ?: thread.group)?.let {
                // Course.short gives the same short group label that the inbox rows use for a
                // thread without a sender.
                Text(Course.short(it), style = Theme.subhead, color = c.secondary)
            }
            // Partner line under the course: who the thread is with. Omitted
            // when there are no participants.
            detail?.participants?.takeIf { it.isNotEmpty() }?.let { names ->
                Text("With " + names.joinToString(", "), style = Theme.footnote, color = c.tertiary)
            }
        }

        // Without markRead the thread is only previewed; otherwise show the
        // loaded messages, the load error, or a skeleton while loading.
        val chat = detailState.value
        // A loaded detail takes precedence over any error, so the error branch is reached only
        // while no detail is held. Without markRead, the preview shows even when a detail is
        // already loaded.
        if (!markRead) {
            // Same 16 dp padding as the message cards, so the preview lines up with them.
            Card(padding = 16.dp) {
                ThreadPreview(thread)
            }
        } else if (chat != null) {
            // Each message gets its own card, so an empty message list renders nothing below the
            // header.
            chat.messages.forEach { m ->
                Card(padding = 16.dp) {
                    // nav and ctx are passed down so body links and attachments both open through
                    // nav.openLink.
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

/**
 * The ColumnScope receiver lets the header row, spacer, body and attachment rows stack directly in
 * the caller's card column.
 */
@Composable
internal fun ColumnScope.MessageCardContent(
    message: MessageDetail.Message,
    nav: Nav,
    ctx: Context,
) {
    // Header: author + date
    Row(verticalAlignment = Alignment.Top) {
        // weight(1f) gives the author all width the date leaves, keeping the date at the row's
        // end; a null author becomes an empty string.
        Text(
            text = message.author ?: "",
            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
            color = c.text,
            modifier = Modifier.weight(1f),
        )
        // When Fmt.date yields null, no date text is drawn and the author text takes the whole
        // row.
        Fmt.date(message.date)?.let { d ->
            Text(
                text = Fmt.dayTime(d),
                style = Theme.footnote,
                color = c.tertiary,
            )
        }
    }

    // Body
    if (!message.bodyMd.isNullOrEmpty()) {
        // The gap is added only with a body, so an empty message has no blank space above its
        // attachments.
        Spacer(Modifier.size(10.dp))
        // Links inside the Markdown body take the same nav.openLink route as the attachment rows
        // below.
        MarkdownText(message.bodyMd, onOpen = { url -> nav.openLink(ctx, url) })
    }

    // Attachments
    message.attachments.forEach { att ->
        Row(
            Modifier
                .padding(top = 8.dp)
                .clickable { nav.openLink(ctx, att.url) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null description: the title text beside the icon carries the meaning.
            Icon(
                Icons.Outlined.AttachFile,
                null,
                Modifier.size(16.dp),
                tint = c.accent,
            )
            Spacer(Modifier.width(4.dp))
            // The title in accent colour marks the row as a link, and the whole row, icon
            // included, is the tap target.
            Text(text = att.title, style = Theme.subhead, color = c.accent)
        }
    }
}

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
