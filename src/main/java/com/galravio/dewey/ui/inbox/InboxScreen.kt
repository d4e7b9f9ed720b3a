/*
 * Renders the inbox as one scrolling page that switches between a messages feed and a notices
 * feed, drawing everything from the model's shared inbox store. On entry a launched effect
 * refreshes the store when it has no timestamp or a stale one, and pull-to-refresh calls the same
 * refresh. Each recomposition rebuilds the labelled sections from the store and wraps every
 * thread, post or notice in an InboxRow, so one row view can draw all three. Empty sections are
 * dropped. A "Load older" link then asks the store for the next page of whichever feed is
 * selected, guarding itself with a local loading flag.
 */
package com.galravio.dewey.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.GroupPost
import com.galravio.dewey.engine.MessageThread
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.AsOfBanner
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.CountBadge
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.NewTag
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScreenHeader
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SectionLabel
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import java.util.Date
import kotlinx.coroutines.launch

/** Which feed to show. */
private enum class Source {
    /**
     * Only two feeds, although InboxRow has three variants; there is no POSTS value.
     */
    MESSAGES,

    NOTICES,
}

/** One feed row — a group post, a message thread, or a notice. */
private sealed class InboxRow {
    data class Post(val p: GroupPost) : InboxRow()
    data class Thread(val t: MessageThread) : InboxRow()
    /**
     * Fully qualified because, inside InboxRow, a bare Notice names this nested class.
     */
    data class Notice(val n: com.galravio.dewey.engine.Notice) : InboxRow()

    /**
     * Prefixes keep keys unique across variants, so a post and a thread that both have id 42
     * become "p-42" and "t-42". Notices key on their own key field rather than an id.
     */
    val key: String get() = when (this) { is Post -> "p-${p.id}"; is Thread -> "t-${t.id}"; is Notice -> "n-${n.key}" }
    /**
     * Null when the source has no time. The SCHOOL section then sorts the row last through
     * Long.MIN_VALUE, and the row view omits its age label.
     */
    val time: Date? get() = when (this) { is Post -> p.`when`; is Thread -> t.time; is Notice -> n.time }
}

/** Inbox: messages (teachers, then school and group posts) or notices (my classes, then the rest), with older pages on request. */
@Composable
fun InboxScreen() {
    val model = model
    val inbox = model.inbox
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen feed across configuration changes, while the older-page
    // flag below is plain remember and starts false again.
    var source by rememberSaveable { mutableStateOf(Source.MESSAGES) }
    var loadingOlder by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Coming back (e.g. from a message) keeps the pages loaded unless they are over two minutes old.
        val at = inbox.asOf
        // Example: a store loaded 90 s ago is kept, while one loaded 150 s ago or never loaded is
        // refreshed. Keyed on Unit, so this runs once each time the screen enters composition.
        if (at == null || System.currentTimeMillis() - at.time > 120_000L) inbox.refresh(model)
    }

    // Pull-to-refresh reuses the same store refresh as the entry effect, whichever feed is
    // selected.
    ScrollPage(onRefresh = { inbox.refresh(model) }, spacing = 12.dp) {
        val newCount = inbox.newCount()
        ScreenHeader("Inbox", trailing = { if (newCount > 0) CountBadge("$newCount new") })
        Row(horizontalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
            PillButton("Messages", selected = source == Source.MESSAGES) { source = Source.MESSAGES }
            PillButton("Notices", selected = source == Source.NOTICES) { source = Source.NOTICES }
        }
        // Because && binds tighter than ||, the banner row shows while loading, or when an earlier
        // load succeeded and a later one failed. An error before any success is left to the error
        // state below.
        if (inbox.asOf != null && inbox.error != null || inbox.loading) Row(verticalAlignment = Alignment.CenterVertically) {
            AsOfBanner(inbox.asOf, inbox.error)
            if (inbox.loading) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(16.dp), color = C.secondary, strokeWidth = 2.dp)
        }
        // Before the first load: the error with a retry, or a skeleton.
        if (inbox.asOf == null && inbox.threads.isEmpty() && inbox.notices.isEmpty()) {
            val err = inbox.error
            // Retry launches on model.scope rather than this composable's remembered scope, so the
            // refresh is tied to the model's lifetime, not to this screen staying composed.
            if (err != null) ErrorState(err, onRetry = { model.scope.launch { inbox.refresh(model) } }) else SkeletonRows()
            // Returning here skips the sections, the empty message and the older-page link.
            return@ScrollPage
        }

        val classes = model.classes
        // Messages split teacher threads from the rest. SCHOOL merges school threads with group
        // posts and sorts the merged list newest first, while TEACHERS keeps the store's order.
        val sections = when (source) {
            Source.MESSAGES -> listOf(
                "TEACHERS" to inbox.teacherThreads(classes).map { InboxRow.Thread(it) },
                "SCHOOL" to (inbox.schoolThreads(classes).map { InboxRow.Thread(it) } + inbox.posts.map { InboxRow.Post(it) })
                    .sortedByDescending { it.time?.time ?: Long.MIN_VALUE },
            )
            // Both notice lists keep the order the store returns.
            Source.NOTICES -> listOf(
                "CLASSES" to inbox.classNotices(classes).map { InboxRow.Notice(it) },
                "OTHER" to inbox.otherNotices(classes).map { InboxRow.Notice(it) },
            )
        }.filter { it.second.isNotEmpty() }
        // Shown only when every section was filtered out. Otherwise only non-empty sections get a
        // label and a card.
        if (sections.isEmpty()) EmptyState(if (source == Source.MESSAGES) "No messages" else "No notices")
        sections.forEach { (label, rows) ->
            SectionLabel(label)
            Card {
                rows.forEachIndexed { i, row ->
                    key(row.key) {
                        // Dividers go only between rows, inset from the start. The surrounding
                        // key(row.key) keeps each row's composition state with its item when the
                        // order shifts after a refresh or an older page.
                        if (i > 0) Divider(start = Theme.Space.l)
                        InboxRowView(row)
                    }
                }
            }
        }

        val hasOlder = if (source == Source.MESSAGES) inbox.hasOlderMessages else inbox.hasOlderNotices
        // The link hides when no section has rows, even if the store reports older pages.
        if (hasOlder && sections.isNotEmpty()) {
            Text(
                if (loadingOlder) "Loading…" else "Load older", style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.accent,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable(enabled = !loadingOlder) {
                    // Launched on the screen's remembered scope, so leaving the screen cancels the
                    // load, and finally still clears the flag.
                    scope.launch {
                        loadingOlder = true
                        try {
                            // source is read once when the coroutine starts, so switching feeds
                            // mid-load does not change which feed is paged.
                            if (source == Source.MESSAGES) inbox.loadOlderMessages(model) else inbox.loadOlderNotices(model)
                        } finally { loadingOlder = false }
                    }
                }.padding(Theme.Space.s),
            )
        }
    }
}

/** A feed row: a thread opens its messages; a notice's items open as links; a group post only reads. */
@Composable
private fun InboxRowView(row: InboxRow) {
    val model = model
    val nav = nav
    val ctx = LocalContext.current
    val base = Modifier.fillMaxWidth()
    // Only threads get a row-wide click target; notices open through their item links below.
    val mod = if (row is InboxRow.Thread) base.clickable { nav.push(Route.Message(row.t)) } else base
    Column(mod.padding(Theme.Space.l), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each variant maps to a sender line, a bold title and secondary text. Threads use the
        // sender or else the short group name. Posts show the group, with the post author as the
        // title. Notices show the short course name with no title.
        val (who, title, text) = when (row) {
            is InboxRow.Thread -> Triple(row.t.from ?: row.t.group?.let(Course::short), row.t.subject, row.t.preview)
            is InboxRow.Post -> Triple(row.p.group, row.p.post.author, null)
            is InboxRow.Notice -> Triple(row.n.course?.let(Course::short), null, row.n.text)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
            // The NEW tag applies only to threads and follows the store's seen state for that
            // thread.
            if (row is InboxRow.Thread && model.inbox.isNew(row.t)) NewTag()
            // weight(1f) lets the sender take the leftover width and ellipsize, keeping the age
            // label at the row's end.
            Text(who ?: "", Modifier.weight(1f), style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = C.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            row.time?.let { Text(Fmt.ago(it), style = Theme.footnote, color = C.tertiary) }
        }
        // A null or blank title draws nothing, so notices and untitled threads have no title line.
        if (!title.isNullOrBlank()) Text(title, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A group post has no page of its own, so its whole body shows here.
        if (row is InboxRow.Post) row.p.post.bodyMd?.let { MarkdownText(it, onOpen = { url -> nav.openLink(ctx, url) }) }
        else if (!text.isNullOrBlank()) Text(text, style = Theme.subhead, color = C.secondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // Each notice item becomes its own accent-coloured link line, opened through nav.openLink.
        if (row is InboxRow.Notice) row.n.items.forEach { item ->
            Text(item.title, style = Theme.subhead, color = C.accent, modifier = Modifier.clickable { nav.openLink(ctx, item.url) }.padding(vertical = 2.dp))
        }
    }
}
