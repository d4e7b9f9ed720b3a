package com.galravio.dewey.ui.todo

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.DayFilter
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.AsOfBanner
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.ScreenHeader
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.settings.TipKind
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import java.util.Date
import kotlinx.coroutines.launch

private const val TIP_KIND_KEY = "statusTipKind"
private const val TIP_ROW_KEY = "statusTipRow"
private const val TIP_SHOWN_KEY = "statusTipShown"

// Remembers the first real status change (outside practice mode) so the status tip can be shown once.
fun firstTick(m: AppModel, it: ItemState, p: AppModel.Progress) {
    if (!Prefs.bool(TIP_SHOWN_KEY) && p != AppModel.Progress.TODO && !m.practice) {
        Prefs.set(TIP_SHOWN_KEY, true)
        Prefs.set(TIP_ROW_KEY, it.schoologyId)
        // TURNED_IN wins over the exam check, so a turned-in exam still gets the turned-in tip.
        Prefs.set(
            TIP_KIND_KEY,
            (if (p == AppModel.Progress.TURNED_IN) TipKind.TURNED_IN
            else if (it.isExam) TipKind.STUDIED
            else TipKind.DONE).raw,
        )
    }
}

fun setFromRow(m: AppModel, it: ItemState, p: AppModel.Progress) {
    m.setProgress(it, p)
    firstTick(m, it, p)
}

@Composable
fun ToDoScreen() {
    val m = model
    // Read so the screen recomposes when preferences change.
    Prefs.revision.intValue
    val layout = ToDoLayout.current
    // Keyed on layout, so switching layouts clears the day filter.
    var filter by remember(layout) { mutableStateOf<DayFilter?>(null) }
    // Saveable, so the Older section stays expanded or collapsed across recreation.
    var showOlder by rememberSaveable { mutableStateOf(false) }

    val items = m.todoItems()
    val now = Date()

    // At a font scale of 1.6 or more the ripple leaves the header trailing slot and gets its own
    // row.
    val big = LocalDensity.current.fontScale >= 1.6f


    ScrollPage(onRefresh = { m.refreshTodo() }, spacing = 12.dp) {
        val open = items.filter { m.isFinished(it).not() }
        // Today counts finished items too, while the week strip only sees open ones.
        val today = items.filter { TodoLogic.bucket(it.due, now) == TodoLogic.Bucket.TODAY }

        val rippleAction: (@Composable () -> Unit)? = if (today.isNotEmpty())
            { { TodayRipple(today, m) } } else null
        ScreenHeader(
            title = "To Do",
            sub = Fmt.header(now),
            trailing = { if (!big) rippleAction?.invoke() },
        )
        if (big && rippleAction != null) {
            Box(Modifier.padding(horizontal = Theme.Space.xs)) { rippleAction() }
        }

        if (layout == ToDoLayout.WEEK) WeekStrip(open, now, filter) { filter = it }
        filter?.let { f ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    filterTitle(f, now),
                    color = C.secondary,
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "Show all",
                    color = C.accent,
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clickable { filter = null }.padding(4.dp),
                )
            }
        }

        // && binds tighter than ||, so the banner shows when stale data has an error, or whenever
        // a refresh is running.
        if (m.todoAsOf != null && m.todoError != null || m.refreshingTodo)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsOfBanner(m.todoAsOf, m.todoError)
                if (m.refreshingTodo) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), color = C.secondary, strokeWidth = 2.dp,
                    )
                }
            }
        // Before the first successful load, show the error or a skeleton, and return so that no
        // empty state or groups are drawn.
        if (m.todoAsOf == null && items.isEmpty()) {
            val err = m.todoError
            if (err != null) ErrorState(err, onRetry = { m.scope.launch { m.refreshTodo() } }) else SkeletonRows()
            return@ScrollPage
        }

        // With no day filter every item is kept, finished ones included; a day filter keeps only
        // unfinished items that match it. The !! is needed because a delegated var cannot be
        // smart-cast.
        val filtered = items.filter { filter == null || (m.isFinished(it).not() && filter!!.matches(it, now)) }
        // Only unfinished items count as older, so finished overdue items stay in the normal
        // groups.
        val older = filtered.filter { TodoLogic.isOlder(it.due, now) && m.isFinished(it).not() }
        // Removal relies on item equality, so each item lands in exactly one of older or current.
        val current = filtered.filterNot { older.contains(it) }

        val groups = if (layout == ToDoLayout.URGENT) urgentGroups(m, current, now)
            else grouped(m, current)

        if (groups.isEmpty() && older.isEmpty()) {
            EmptyState(
                title = if (filter == null) "Nothing due" else "Nothing here",
                message = if (filter == null) "Schoology lists nothing for you right now." else "Tap the day again to see everything.",
                showCheck = filter == null,
            )
        }

        // Keying each card by group key keeps its state attached to the right group when groups
        // reorder.
        groups.forEach { g ->
            key(g.key) { Card { groupContent(g, now, layout) } }
        }

        // Older items, collapsed by default.
        if (older.isNotEmpty()) {
            Column(Modifier.animateContentSize()) {
                Row(
                    Modifier.fillMaxWidth().clickable { showOlder = !showOlder }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Older · ${older.count()}",
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                    Spacer(Modifier.width(6.dp))
                    Text("over 60 days late", color = C.tertiary, style = Theme.footnote,
                        modifier = Modifier.weight(1f))
                    Icon(
                        if (showOlder) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = null, tint = C.tertiary,
                    )
                }
                if (showOlder) {
                    Card { olderCards(m, older, now, layout) }
                }
            }
        }
    }
}
