package com.galravio.dewey.ui.todo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.DayFilter
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.SettingsPage
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.settings.StatusTip
import com.galravio.dewey.ui.settings.TipKind
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import java.util.Date

@Composable
internal fun RowList(items: List<ItemState>, now: Date, layout: ToDoLayout) {
    val model = model
    val nav = nav
    val statusTipRow = Prefs.string("statusTipRow")
    items.forEachIndexed { i, item ->
        key(item.schoologyId) {
            // Dividers go between rows, so none appears above the first row.
            if (i > 0) HorizontalDivider(
                modifier = Modifier.padding(start = 12.dp),
                thickness = 1.dp,
                color = C.catalogLine,
            )
            val urgent = layout == ToDoLayout.URGENT
            TodoRowItem(
                item = item,
                now = now,
                course = if (urgent) {
                    // Prefer the course's short title, falling back to the item's own course name
                    // when the section is unknown.
                    model.course(item.sectionId)?.shortTitle ?: item.courseName
                } else {
                    null
                },
            )
            // The tip shows only under the row whose id is stored in statusTipRow. Dismissing it
            // overwrites that pref.
            if (statusTipRow == item.schoologyId) {
                StatusTip(
                    kind = TipKind.of(Prefs.string("statusTipKind")),
                    onOpenGuide = { nav.push(Route.SettingsPage(SettingsPage.STATUS_GUIDE)) },
                    onDismiss = { Prefs.set("statusTipRow", "") },
                    modifier = Modifier.padding(
                        start = Theme.Space.m,
                        end = Theme.Space.m,
                        bottom = Theme.Space.m,
                    ),
                )
            }
        }
    }
}

private fun filterTitle(f: DayFilter, now: Date): String = when (f) {
    DayFilter.Late -> "Late"
    is DayFilter.Day -> when (f.k) {
        0 -> "Today"
        1 -> "Tomorrow"
        else -> Fmt.header(Fmt.addDays(Fmt.startOfDay(now), f.k))
    }
}

private fun grouped(m: AppModel, items: List<ItemState>): List<Group> {
    // Items with no section share the "" key; any section not matched by a course below ends up in
    // "Other".
    val bySection = items.groupBy { it.sectionId ?: "" }.toMutableMap()
    val result = mutableListOf<Group>()
    for (co in m.courses) {
        // Removing a matched section means it is grouped only once, and whatever is left
        // afterwards falls through to "Other". Groups follow the order of m.courses.
        val group = bySection.remove(co.sectionId)
        if (!group.isNullOrEmpty()) result.add(Group(co.sectionId, co.shortTitle, sortItems(m, group), co.sectionId))
    }
    val rest = bySection.values.flatten()
    if (rest.isNotEmpty()) result.add(Group("other", "Other", sortItems(m, rest)))
    return result
}

private fun urgentGroups(m: AppModel, items: List<ItemState>, now: Date): List<Group> {
    // Finished items are kept out of the due buckets. They appear only in the trailing "Done"
    // group, whatever their due date.
    val active = items.filter { !m.isFinished(it) }
    val bySection = active.groupBy { TodoLogic.bucket(it.due, now) }
    val result = mutableListOf<Group>()
    // This list sets the group order: Late, Today, Next 7 days, Later. Buckets with no items are
    // skipped.
    for ((bucket, title) in listOf(
        TodoLogic.Bucket.OVERDUE to "Late",
        TodoLogic.Bucket.TODAY to "Today",
        TodoLogic.Bucket.WEEK to "Next 7 days",
        TodoLogic.Bucket.LATER to "Later",
    )) {
        val group = bySection[bucket]
        if (!group.isNullOrEmpty()) result.add(Group(bucket.name, title, sortItems(m, group)))
    }
    val finished = items.filter { m.isFinished(it) }
    if (finished.isNotEmpty()) result.add(Group("finished", "Done", sortItems(m, finished)))
    return result
}

/** Undone first, then earlier due date first. */
internal fun sortItems(m: AppModel, items: List<ItemState>): List<ItemState> =
    items.sortedWith(compareBy<ItemState> { m.isFinished(it) }.thenBy { it.dueAt ?: Long.MAX_VALUE })
