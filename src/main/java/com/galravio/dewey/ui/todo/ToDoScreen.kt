package com.galravio.dewey.ui.todo

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.CallNumber
import com.galravio.dewey.store.DayFilter
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.AsOfBanner
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DropShape
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.RippleProgress
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScreenHeader
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SettingsPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.TypeBar
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.doneRipple
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.settings.CallNumberMenu
import com.galravio.dewey.ui.settings.StatusTip
import com.galravio.dewey.ui.settings.TipKind
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.coachTarget
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Prefs keys written by firstTick and read back in RowList and its tip's close action. RowList
 * spells the row and kind keys as literal strings, so a rename here has to be matched there.
 */
private const val TIP_KIND_KEY = "statusTipKind"
private const val TIP_ROW_KEY = "statusTipRow"
/**
 * Once this flag is true, firstTick writes nothing more, even after the tip has been closed.
 */
private const val TIP_SHOWN_KEY = "statusTipShown"

// Remembers the first real status change (outside practice mode) so the status tip can be shown once.
fun firstTick(m: AppModel, it: ItemState, p: AppModel.Progress) {
    if (!Prefs.bool(TIP_SHOWN_KEY) && p != AppModel.Progress.TODO && !m.practice) {
        Prefs.set(TIP_SHOWN_KEY, true)
        // The row's id is what RowList compares against to attach the tip beneath exactly this
        // row.
        Prefs.set(TIP_ROW_KEY, it.schoologyId)
        // Stored as the kind's raw string; RowList turns it back into a kind with TipKind.of.
        Prefs.set(
            TIP_KIND_KEY,
            (if (p == AppModel.Progress.TURNED_IN) TipKind.TURNED_IN
            else if (it.isExam) TipKind.STUDIED
            else TipKind.DONE).raw,
        )
    }
}

/**
 * Applies the progress to the model first and then gives firstTick its one chance to record the
 * tip. The check circle's tap calls the model directly and does not pass through here.
 */
fun setFromRow(m: AppModel, it: ItemState, p: AppModel.Progress) {
    m.setProgress(it, p)
    firstTick(m, it, p)
}

/**
 * Rebuilds the screen from the model on every composition; the only local state is the day filter
 * and the Older toggle.
 */
@Composable
fun ToDoScreen() {
    val m = model
    // Read so the screen recomposes when preferences change.
    Prefs.revision.intValue
    val layout = ToDoLayout.current
    // Keyed on the layout, so switching the layout preference drops any active day filter.
    var filter by remember(layout) { mutableStateOf<DayFilter?>(null) }
    // Saveable, so the Older section stays open or closed across configuration changes.
    var showOlder by rememberSaveable { mutableStateOf(false) }

    val items = m.todoItems()
    // One timestamp for the whole composition, passed to every bucket, filter and due-label call
    // so they all agree on what today is.
    val now = Date()

    // At 160% font scale or more, the ripple moves out of the header's trailing slot into its own
    // row below the header.
    val big = LocalDensity.current.fontScale >= 1.6f


    ScrollPage(onRefresh = { m.refreshTodo() }, spacing = 12.dp) {
        // Unfinished items only; these feed the week strip, so its tiles and dots count open work.
        val open = items.filter { m.isFinished(it).not() }
        // Includes finished items, so the ripple can show done out of total. For example, 3 items
        // due today with 1 finished gives done = 1 and total = 3.
        val today = items.filter { TodoLogic.bucket(it.due, now) == TodoLogic.Bucket.TODAY }

        // Null when nothing is due today, which hides the ripple in both placements.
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

        // The strip appears only in the Week layout. Its callback replaces the filter, or clears
        // it when it returns null.
        if (layout == ToDoLayout.WEEK) WeekStrip(open, now, filter) { filter = it }
        // While a filter is active, a caption names it and Show all clears it.
        filter?.let { f ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    filterTitle(f, now),
                    color = c.secondary,
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "Show all",
                    color = c.accent,
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clickable { filter = null }.padding(4.dp),
                )
            }
        }

        // Kotlin binds && tighter than ||, so this row shows when both a timestamp and an error
        // exist, or at any time a refresh is running.
        if (m.todoAsOf != null && m.todoError != null || m.refreshingTodo)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsOfBanner(m.todoAsOf, m.todoError)
                if (m.refreshingTodo) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), color = c.secondary, strokeWidth = 2.dp,
                    )
                }
            }
        // With no timestamp and no items, nothing has loaded yet. An error shows a retry state,
        // and otherwise skeleton rows are shown. The early return skips the groups and the Older
        // section.
        if (m.todoAsOf == null && items.isEmpty()) {
            val err = m.todoError
            // The retry callback is not a coroutine, so it launches the refresh on the model's
            // scope.
            if (err != null) ErrorState(err, onRetry = { m.scope.launch { m.refreshTodo() } }) else SkeletonRows()
            return@ScrollPage
        }

        // With a filter, finished items are dropped and only items the filter matches remain; with
        // no filter, everything passes. The !! is needed because filter is a delegated var, which
        // Kotlin will not smart-cast.
        val filtered = items.filter { filter == null || (m.isFinished(it).not() && filter!!.matches(it, now)) }
        // Only unfinished items can be older; finished old items stay in current and show in their
        // group.
        val older = filtered.filter { TodoLogic.isOlder(it.due, now) && m.isFinished(it).not() }
        // Every filtered item lands in exactly one of older or current.
        val current = filtered.filterNot { older.contains(it) }

        // The Urgent layout groups by due bucket; the Week layout groups by course in the model's
        // course order.
        val groups = if (layout == ToDoLayout.URGENT) urgentGroups(m, current, now)
            else grouped(m, current)

        // The wording depends on whether a filter is on. "Tap the day again" matches WeekStrip,
        // where tapping the selected tile clears the filter.
        if (groups.isEmpty() && older.isEmpty()) {
            EmptyState(
                title = if (filter == null) "Nothing due" else "Nothing here",
                message = if (filter == null) "Schoology lists nothing for you right now." else "Tap the day again to see everything.",
                showCheck = filter == null,
            )
        }

        // Keying each card by its group key keeps the card's remembered state, such as the
        // call-number menu flag, with the same group when other groups appear or vanish.
        groups.forEach { g ->
            key(g.key) { Card { groupContent(g, now, layout) } }
        }

        // Older items, collapsed by default.
        if (older.isNotEmpty()) {
            // Animates the height change when the older rows open or close.
            Column(Modifier.animateContentSize()) {
                Row(
                    Modifier.fillMaxWidth().clickable { showOlder = !showOlder }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Older · ${older.count()}",
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = c.text)
                    Spacer(Modifier.width(6.dp))
                    Text("over 60 days late", color = c.tertiary, style = Theme.footnote,
                        modifier = Modifier.weight(1f))
                    Icon(
                        if (showOlder) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = null, tint = c.tertiary,
                    )
                }
                // All older items share one card; olderCards decides its inner structure by
                // layout.
                if (showOlder) {
                    Card { olderCards(m, older, now, layout) }
                }
            }
        }
    }
}

/** One group card's content: its heading, then its rows. */
@Composable
private fun groupContent(g: Group, now: Date, layout: ToDoLayout) {
    CardHeading(g, now, layout)
    RowList(g.items, now, layout)
}

/** The Older section's content: one list in the Urgent layout, per-class groups in the Week one. */
@Composable
private fun olderCards(m: AppModel, older: List<ItemState>, now: Date, layout: ToDoLayout) {
    // In Urgent, the older items form one flat sorted list. In Week, they are split per course
    // with a heading each, all inside the same card.
    if (layout == ToDoLayout.URGENT) RowList(sortItems(m, older), now, layout)
    else grouped(m, older).forEach { g -> key(g.key) { groupContent(g, now, layout) } }
}

/** How many of today's items are finished, as a ripple. */
@Composable
private fun TodayRipple(today: List<ItemState>, m: AppModel) =
    RippleProgress(done = today.count { m.isFinished(it) }, total = today.size)

/**
 * Draws rows with inset dividers between them. Each row gets a course label only in the Urgent
 * layout, where one group mixes courses. The status tip goes under the row whose id matches the
 * stored one, so at most one row in the list shows it.
 */
@Composable
internal fun RowList(items: List<ItemState>, now: Date, layout: ToDoLayout) {
    val model = model
    val nav = nav
    // The row id firstTick stored for the one-time tip.
    val statusTipRow = Prefs.string("statusTipRow")
    items.forEachIndexed { i, item ->
        key(item.schoologyId) {
            // Dividers go only between rows, never above the first.
            if (i > 0) HorizontalDivider(
                modifier = Modifier.padding(start = 12.dp),
                thickness = 1.dp,
                color = c.catalogLine,
            )
            val urgent = layout == ToDoLayout.URGENT
            TodoRowItem(
                item = item,
                now = now,
                course = if (urgent) {
                    // Uses the course's short title when the model knows the section, and falls
                    // back to the item's own course name otherwise.
                    model.course(item.sectionId)?.shortTitle ?: item.courseName
                } else {
                    null
                },
            )
            if (statusTipRow == item.schoologyId) {
                // Closing clears only the stored row, not the shown flag, so firstTick never
                // brings the tip back.
                StatusTip(
                    kind = TipKind.of(Prefs.string("statusTipKind")),
                    onGuide = { nav.push(Route.SettingsPage(SettingsPage.STATUS_GUIDE)) },
                    onClose = { Prefs.set("statusTipRow", "") },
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

/**
 * Caption for the active filter. Offsets 0 and 1 get words; larger offsets format the date that
 * many days after the start of today, for example k = 3 gives the header for three days ahead.
 */
private fun filterTitle(f: DayFilter, now: Date): String = when (f) {
    DayFilter.Late -> "Late"
    is DayFilter.Day -> when (f.k) {
        0 -> "Today"
        1 -> "Tomorrow"
        else -> Fmt.header(Fmt.addDays(Fmt.startOfDay(now), f.k))
    }
}

/**
 * Groups items by section in the order of m.courses, so course cards follow the course list rather
 * than due dates. Removing each matched section from the map leaves only the unmatched items,
 * which are pooled into one trailing Other group. A section listed twice in courses finds nothing
 * the second time and adds no second card.
 */
internal fun grouped(m: AppModel, items: List<ItemState>): List<Group> {
    // Items without a section are keyed together, so unless a course matches that key they end up
    // in Other.
    val bySection = items.groupBy { it.sectionId ?: "" }.toMutableMap()
    val result = mutableListOf<Group>()
    for (co in m.courses) {
        val group = bySection.remove(co.sectionId)
        // Only course groups pass the section id as the extra argument, which CardHeading uses to
        // look up the call number and colour. Empty groups are skipped.
        if (!group.isNullOrEmpty()) result.add(Group(co.sectionId, co.shortTitle, sortItems(m, group), co.sectionId))
    }
    val rest = bySection.values.flatten()
    if (rest.isNotEmpty()) result.add(Group("other", "Other", sortItems(m, rest)))
    return result
}

/**
 * Buckets unfinished items in a fixed order of Late, Today, Next 7 days and Later, skipping empty
 * buckets. Every finished item, whatever its date, then goes into one Done group at the end.
 * Bucket names serve as group keys.
 */
internal fun urgentGroups(m: AppModel, items: List<ItemState>, now: Date): List<Group> {
    val active = items.filter { !m.isFinished(it) }
    val bySection = active.groupBy { TodoLogic.bucket(it.due, now) }
    val result = mutableListOf<Group>()
    for ((bucket, title) in listOf(
        TodoLogic.Bucket.OVERDUE to "Late",
        TodoLogic.Bucket.TODAY to "Today",
        TodoLogic.Bucket.WEEK to "Next 7 days",
        TodoLogic.Bucket.LATER to "Later",
    )) {
        val group = bySection[bucket]
        if (!group.isNullOrEmpty()) result.add(Group(bucket.name, title, sortItems(m, group)))
    }
    // Finished items are taken from the full input, so Done mixes items from every date bucket.
    val finished = items.filter { m.isFinished(it) }
    if (finished.isNotEmpty()) result.add(Group("finished", "Done", sortItems(m, finished)))
    return result
}

/** Undone first, then earlier due date first. */
internal fun sortItems(m: AppModel, items: List<ItemState>): List<ItemState> =
    items.sortedWith(compareBy<ItemState> { m.isFinished(it) }.thenBy { it.dueAt ?: Long.MAX_VALUE })

// Heading row of a to-do group card: call number, title, due-today badge,
// period label and open count.
@Composable
private fun CardHeading(group: Group, now: Date, layout: ToDoLayout) {
    val model = model
    // The open count and the due-today badge look only at unfinished items, so a card whose items
    // are all finished shows "0 open".
    val openItems = group.items.filterNot { model.isFinished(it) }
    val section = model.course(group.sectionId)
    // Only course groups have a section, so only they get a call number. CallNumber.number is
    // given the stored callNumbers preference string.
    val number = section?.let { CallNumber.number(it, Prefs.string("callNumbers")) }
    // The badge appears only in the Week layout; in Urgent, the Today group's title already says
    // it.
    val dueToday = layout == ToDoLayout.WEEK && openItems.any { TodoLogic.bucket(it.due, now) == TodoLogic.Bucket.TODAY }
    var showCallMenu by remember { mutableStateOf(false) }
    val rule = c.catalogRule
    // Course cards use the class colour for the call number; other cards fall back to the accent.
    val color = if (section != null) classColor(section.sectionId) else c.accent
    Box {
        // Long press opens the call-number menu only for course groups; combinedClickable needs an
        // onClick, so it gets an empty one. Merged semantics expose the whole row as a single
        // heading.
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (section != null)
                        Modifier.combinedClickable(
                            onLongClickLabel = "Change call number",
                            onLongClick = { showCallMenu = true },
                            onClick = {},
                        )
                    else Modifier,
                )
                .semantics(mergeDescendants = true) { heading() }
                .padding(start = Theme.Space.l, end = Theme.Space.l, top = Theme.Space.m)
                // Rule line along the bottom edge
                .drawBehind {
                    // The draw area lies inside the start, end and top padding but includes the
                    // bottom padding applied after it. So the rule spans the width between the
                    // side insets and sits Theme.Space.s below the text.
                    drawLine(
                        rule,
                        Offset(0f, size.height),
                        Offset(size.width, size.height),
                        1.5.dp.toPx(),
                    )
                }
                .padding(bottom = Theme.Space.s),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Theme.Space.s),
        ) {
            if (number != null) {
                Text(
                    text = number,
                    style = Theme.callNumber,
                    color = color,
                    modifier = Modifier.semantics { contentDescription = "Call number $number" },
                )
            }
            // The title's weight does not fill, so it takes only the width it needs and wraps to
            // two lines before it would crowd the footnote.
            Text(
                group.title,
                style = Theme.headline,
                color = c.text,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (dueToday) {
                Text(
                    "Due today",
                    style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = c.accent,
                    modifier = Modifier.clip(CircleShape).background(c.accentSoft)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
            // Pushes the period and open count to the far end of the row.
            Spacer(Modifier.weight(1f))
            // Only period labels of three characters or fewer are kept. For example, "P3" with two
            // open items gives "P3 · 2 open", while a longer label is dropped, leaving "2 open".
            val periodSuffix = section?.periodLabel?.takeIf { it.length <= 3 }
            val footnote = listOfNotNull(periodSuffix, "${openItems.size} open").joinToString(" · ")
            Text(footnote, style = Theme.footnote, maxLines = 1, color = c.secondary)
        }
        // The menu sits in the same Box as the row, so it anchors to the heading.
        if (section != null)
            CallNumberMenu(section, showCallMenu, onDismiss = { showCallMenu = false })
    }
}

private val CHECK_SIZE = 44.dp
/**
 * Leaves room for the 44dp check column plus a 6dp gap before the text column.
 */
private val ROW_INSET = 50.dp

/**
 * One task row. Tap opens it; long-press opens a menu; the check on the left
 * updates its status.
 *
 * When [course] is set, the row shows a course label above the title.
 */
@Composable
fun TodoRowItem(
    item: ItemState,
    now: Date,
    course: String? = null,
) {
    // Reading the revision makes the row recompose after any model change. This reads the
    // top-level model before the local val below shadows it.
    model.revision.intValue // observe
    val model = model
    val nav = nav
    var menu by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // The current progress drives the check's ripple, its spoken label and the check mark in the
    // menu.
    val p = model.progress(item)
    // Built from the Schoology id alone for the Submit pill. Unlike the row's tap target, it
    // ignores item.url.
    val submitUrl = "https://fuhsd.schoology.com/assignment/${item.schoologyId}"

    Box {
        // A tap opens the item's page in a sheet, using item.url when present and otherwise an
        // assignment path built from the id. A long press opens the status menu.
        Box(
            modifier = Modifier.fillMaxWidth().coachTarget("todo.row.${item.schoologyId}")
                .combinedClickable(
                    onClick = {
                        nav.openSheet(SheetTarget("https://fuhsd.schoology.com${item.url ?: "/assignment/${item.schoologyId}"}", item.schoologyId))
                    },
                    onLongClick = { menu = true },
                )
                .padding(start = 12.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
        ) {
            // Left column spanning the row's height: the check on top, the type bar below it.
            Column(
                modifier = Modifier.matchParentSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Same width as CHECK_SIZE, so the check and the type bar share one centre line.
                // fillMaxHeight inside the matchParentSize column lets the type bar stretch to the
                // row's full height.
                Column(
                    modifier = Modifier.width(44.dp).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Compact check; its status is described through Modifier.semantics.
                    val isDone = p != AppModel.Progress.TODO
                    Box(
                        modifier = Modifier
                            .size(CHECK_SIZE)
                            .coachTarget("todo.check.${item.schoologyId}")
                            .doneRipple(isDone, c.accent)
                            .clip(CircleShape)
                            .clickable(role = Role.Checkbox) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                if (item.submitted) model.markNotSubmitted(item)
                                else model.cycleProgress(item)
                            }
                            .semantics { contentDescription = "Status: ${if (item.submitted) "Submitted on Schoology" else label(item, p)}" },
                        contentAlignment = Alignment.Center,
                    ) { CheckMark(item) }
                    // Weight 1 gives the type bar whatever height is left below the 44dp check.
                    TypeBar(item.type, modifier = Modifier.weight(1f).padding(top = 2.dp))
                }
            }
            // The text column overlays the left column, shifted right by ROW_INSET. Its 84dp
            // minimum height keeps room under the check for the type bar even when the text is
            // short.
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(start = ROW_INSET, top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Small course label.
                if (course != null) {
                    Text(
                        text = course,
                        color = c.secondary,
                        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(item.title, color = c.text, style = Theme.body)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DueText(item, now = now, modifier = Modifier.weight(1f))
                    RowAction(item, submitUrl)
                }
                // Unpacks the note; the third value chooses between bold and medium weight.
                statusNote(item)?.let { (text, color, bold) ->
                    Text(text, color = color, style = Theme.footnote.copy(fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium))
                }
            }
        }

        // Lists every progress value, worded by label() so exams read Studied or Not studied, and
        // marks the current one with a check. Picking one closes the menu and goes through
        // setFromRow.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            AppModel.Progress.entries.forEach { prog ->
                DropdownMenuItem(
                    text = { Text(label(item, prog)) },
                    onClick = { menu = false; setFromRow(model, item, prog) },
                    leadingIcon = { if (prog == p) Text("\u2713", color = c.accent) },
                )
            }
            HorizontalDivider()
            // Open lab is offered only when the item has a lab link.
            if (item.labUrl != null) {
                DropdownMenuItem(
                    text = { Text("Open lab") },
                    onClick = { menu = false; nav.openSheet(SheetTarget(item.labUrl!!)) },
                )
            }
            DropdownMenuItem(
                text = { Text("Open in Schoology") },
                onClick = { menu = false; nav.openSheet(SheetTarget("https://fuhsd.schoology.com${item.url ?: "/assignment/${item.schoologyId}"}", item.schoologyId)) },
            )
            // Dismiss is offered only for items that are no longer in Schoology.
            if (!item.inSchoology) {
                DropdownMenuItem(
                    text = { Text("Dismiss") },
                    onClick = { menu = false; model.dismiss(item) },
                )
            }
        }
    }
}

@Composable
private fun DueText(item: ItemState, now: Date, modifier: Modifier) {
    model.revision.intValue // observe mutation -> recompose
    val late = if (TodoLogic.showsLate(
            item.type,
            item.isQuiz,
            if (item.isExam) item.studied else item.done,
            item.turnedIn,
            item.submitted,
            item.inSchoology,
        )
    ) TodoLogic.daysLate(item.due, now) else null
    // Any non-null late, even zero or negative, turns the line the late colour and bolds it below.
    val color = if (late != null) c.late else c.secondary
    val accent = c.accent
    val secondary = c.secondary
    val base =
        buildAnnotatedString {
            withStyle(SpanStyle(color = color)) {
                append(Fmt.due(item.due, now))
                // A daysLate of 2 gives " · 2 days late", 1 gives " · 1 day late", and 0 gives " ·
                // late". A negative value adds no text.
                if (late != null && late > 0) {
                    append(" · $late day${if (late == 1) "" else "s"} late")
                } else if (late != null && late == 0) {
                    append(" · late")
                }
            }
            // Exams not yet handed in get a countdown and their studied state in a separate span
            // with its own colour.
            if (item.isExam && !item.submitted && !item.turnedIn) {
                // Lower-cased so the prefix test against the countdown ignores case.
                val dueL = Fmt.due(item.due, now).lowercase()
                // Drops a leading "Test " so the countdown reads as a phrase after the separator.
                // It is null when Reminders gives no countdown.
                val countdown = Reminders.testCountdown(item.due, now)?.removePrefix("Test ")
                // Skip the countdown when the due label already says the same thing
                val redundant = countdown != null && dueL.startsWith(countdown.lowercase())
                // When the due label already starts with the countdown, or there is none, only " ·
                // studied" or " · not studied" is appended. Otherwise the countdown is inserted
                // before it.
                val studyPart =
                    (if (redundant || countdown == null) "" else " · $countdown") +
                        " · " + (if (item.studied) "studied" else "not studied")
                // Studied shows in the accent colour and not studied in secondary, whether or not
                // the item is late.
                withStyle(SpanStyle(color = if (item.studied) accent else secondary)) {
                    append(studyPart)
                }
            }
        }
    Text(
        base,
        modifier = modifier,
        style = Theme.footnote.copy(
            fontWeight = if (late != null) FontWeight.SemiBold else FontWeight.Normal
        ),
    )
}

private fun label(item: ItemState, p: AppModel.Progress): String =
    if (item.isExam && p != AppModel.Progress.TURNED_IN) {
        if (p == AppModel.Progress.DONE) "Studied" else "Not studied"
    } else {
        p.label
    }

/**
 * The first matching case wins. Submitted items get no pill. Turned-in items get Undo, which sets
 * DONE on the model directly, bypassing firstTick. Items with a dropbox get Submit, which opens
 * the submission page. Other non-exams get Turn in through setFromRow. Exams without a dropbox
 * show nothing.
 */
@Composable
private fun RowAction(item: ItemState, submitUrl: String) {
    model.revision.intValue // observe mutation -> recompose
    val m = model
    val nav = nav
    val coachAction = "todo.action.${item.schoologyId}"
    val mod = Modifier.coachTarget(coachAction)
    when {
        item.submitted -> {}
        item.turnedIn -> PillButton("Undo", c.secondary, onClick = { m.setProgress(item, AppModel.Progress.DONE) }, modifier = mod)
        item.hasDropbox -> PillButton("Submit", filled = true, onClick = { nav.openSheet(SheetTarget(submitUrl, item.schoologyId)) }, modifier = mod)
        !item.isExam -> PillButton("Turn in", c.good, onClick = { setFromRow(m, item, AppModel.Progress.TURNED_IN) }, modifier = mod)
    }
}

/** Status note for an item: text, colour and a handed-in flag, or null when none applies. */
@Composable
private fun statusNote(item: ItemState): Triple<String, Color, Boolean>? =
    when {
        // Order matters: submitted wins over turned-in, and exams stop here before the external,
        // done and not-in-Schoology notes. statusLate is compared with true, so a null value adds
        // no " · late".
        item.submitted -> Triple(
            "Submitted on Schoology" + if (item.statusLate == true) " · late" else "",
            c.good, true
        )
        item.turnedIn -> Triple("Turned in · not on Schoology", c.good, true)
        item.isExam -> null
        // External items get their own notes and never reach the plain done or not-in-Schoology
        // cases.
        item.external -> if (item.done) Triple("Done · check it in Schoology", c.accent, false)
                         else Triple("Google Assignment · turn in on Schoology", c.secondary, false)
        // Done items that have a dropbox are reminded that they still need submitting.
        item.done -> Triple(
            if (item.hasDropbox) "Done · not submitted yet" else "Done", c.accent, false
        )
        !item.inSchoology -> Triple("Not on Schoology anymore · tick when done", c.secondary, false)
        else -> null
    }

/**
 * Check indicator for an item. Unfinished items show an open circle, dashed in the tertiary tint
 * when the item has no NeoPlan id while NeoPlan is connected. Done items (studied, for exams)
 * show an accent check in an accent-tinted circle; submitted or turned-in items show a
 * good-tinted seal.
 */
@Composable
fun CheckMark(item: ItemState, size: Dp = 24.dp) {
    // Read so the mark recomposes when the model revision changes.
    model.revision.intValue
    val good = c.good; val acc = c.accent; val accSoft = c.accentSoft
    // True only when the item lacks a NeoPlan id while the client is connected; this switches the
    // open ring to the dashed tertiary style.
    val added = item.neoPlanId == null && NeoPlanClient.connected
    val ringColor = if (added) c.tertiary else c.secondary
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        when {
            // The seal is drawn 12% larger than the box, for example about 26.9dp at the default
            // 24dp.
            item.submitted || item.turnedIn ->
                Icon(Icons.Filled.Verified, null, tint = good,
                    modifier = Modifier.size(size * 1.12f))
            if (item.isExam) item.studied else item.done -> {
                Canvas(Modifier.size(size)) {
                    drawCircle(color = accSoft)
                    // The radius is reduced by 1dp so the 2dp stroke, which is centred on the
                    // circle's edge, stays inside the canvas.
                    drawCircle(color = acc, radius = this.size.minDimension / 2 - 1.dp.toPx(),
                        style = Stroke(2.dp.toPx()))
                }
                // The check glyph is drawn at 62% of the size, about 14.9dp at 24dp.
                Icon(Icons.Outlined.Check, null, tint = acc, modifier = Modifier.size(size * 0.62f))
            }
            else -> Canvas(Modifier.size(size)) {
                drawCircle(
                    color = ringColor, radius = this.size.minDimension / 2 - 1.dp.toPx(),
                    style = Stroke(
                        1.6.dp.toPx(),
                        pathEffect = if (added) PathEffect.dashPathEffect(floatArrayOf(6f, 5f)) else null
                    )
                )
            }
        }
    }
}

// Row of selectable progress chips that lets the user pick a progress state for a task.
@Composable
fun ProgressChips(
    current: AppModel.Progress, isExam: Boolean, onPick: (AppModel.Progress) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip per progress value in enum order, each taking an equal share of the row's
        // width.
        for (p in AppModel.Progress.entries) {
            val selected = p == current
            val tint = when (p) {
                AppModel.Progress.TURNED_IN -> c.good
                AppModel.Progress.DONE -> c.accent
                AppModel.Progress.TODO -> c.secondary
            }
            val title = when (p) {
                AppModel.Progress.TURNED_IN -> "Turned in"
                AppModel.Progress.DONE -> if (isExam) "Studied" else "Done"
                AppModel.Progress.TODO -> if (isExam) "Not studied" else "To do"
            }
            // A selected chip fills with its tint and hides its border with zero alpha. Others get
            // a 10% tint fill and a 35% border. The radio-button role conveys that only one chip
            // is picked.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(if (selected) tint else tint.copy(alpha = 0.10f))
                    .border(1.dp, tint.copy(alpha = if (selected) 0f else 0.35f), CircleShape)
                    .clickable(role = Role.RadioButton) { onPick(p) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the selected chip gets an icon, a seal for TURNED_IN and a check otherwise,
                // followed by a 4dp gap.
                if (selected) {
                    val icon: ImageVector =
                        if (p == AppModel.Progress.TURNED_IN) Icons.Filled.Verified
                        else Icons.Outlined.Check
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = c.onAccent
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    title,
                    color = if (selected) c.onAccent else tint,
                    maxLines = 1,
                    style = Theme.footnote.copy(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
                    )
                )
            }
        }
    }
}

// One tile for overdue items, then one tile per day of the coming week.
@Composable
fun WeekStrip(
    items: List<ItemState>,
    now: Date,
    selected: DayFilter?,
    onSelect: (DayFilter?) -> Unit,
) {
    // Eight filters: Late, then day offsets 0 through 6 counted from today.
    val filters: List<DayFilter> = listOf(DayFilter.Late) + (0..6).map { DayFilter.Day(it) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        filters.forEach { f ->
            val its = items.filter { f.matches(it, now) }.sortedBy { if (it.isExam) 0 else 1 }
            val on = selected == f
            val isLate = f == DayFilter.Late
            val isToday = f == DayFilter.Day(0)
            // Late has no date; day tiles take the start of today and add their offset.
            val date = (f as? DayFilter.Day)?.let { Fmt.addDays(Fmt.startOfDay(now), it.k) }
            val label = if (isLate) "Late"
                else if (isToday) "Today"
                else Fmt.weekday(date!!)
            // Day tiles show the day of the month; Late shows its item count instead.
            val number = date?.let { Fmt.dayNumber(it) } ?: its.size.toString()
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Theme.Radius.card))
                    // Tapping the selected tile clears the filter
                    .clickable { onSelect(if (on) null else f) }
                    .padding(vertical = 4.dp)
                    .semantics {
                        // For example "Late, 2 items, overdue" or "Today, 1 item". The overdue
                        // part is added only for a non-empty Late tile.
                        contentDescription = "$label, ${its.size} ${if (its.size == 1) "item" else "items"}" +
                            if (isLate && its.isNotEmpty()) ", overdue" else ""
                        this.selected = on
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Weekday label
                Text(
                    text = label,
                    style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = if (isLate) c.late else if (isToday) c.accent else c.secondary,
                    maxLines = 1,
                )
                // Day number (item count for Late) in a drop-shaped pill when selected
                Box(
                    modifier = Modifier
                        .size(width = 34.dp, height = 36.dp)
                        .let {
                            // The selected tile's number sits in a drop-shaped pill, in the late
                            // colour for Late and the accent for days.
                            if (on) it.background(
                                if (isLate) c.late else c.accent,
                                DropShape,
                            ) else it
                        },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Text(
                        text = number,
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = when {
                            // A selected tile's number uses the on-accent colour to contrast with
                            // the pill.
                            on -> c.onAccent
                            isLate -> c.late
                            else -> c.text
                        },
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                }
                Dots(its, false)
            }
        }
    }
}

// Tapping the already selected day clears the filter.
private fun weekStripSelect(onSelect: (DayFilter?) -> Unit, on: Boolean, filter: DayFilter) {
    // Same toggle rule as the tile's click: when the tile is already selected, onSelect receives
    // null.
    onSelect(if (on) null else filter)
}

private fun weekStripSemantics(
    label: String,
    its: List<ItemState>,
    isLate: Boolean,
    on: Boolean,
    receiver: SemanticsPropertyReceiver
) {
    // Builds a tile's spoken text, for example "Late, 2 overdue", "Today, 3 due" or "Today,
    // nothing due" when the list is empty, and sets the tile's selected state.
    receiver.contentDescription = "$label, " +
        if (its.isEmpty()) "nothing due" else "${its.size} " + (if (isLate) "overdue" else "due")
    receiver.selected = on
}

// Up to six dots in rows of three; with more items, five dots and a "+N" count.
@Composable
private fun Dots(its: List<ItemState>, on: Boolean) {
    // More than six items show five dots plus a count. For example, 8 items give five dots and
    // "+3", while exactly six show all six dots and no count.
    val shown = if (its.size > 6) its.take(5) else its
    val extra = its.size - shown.size
    Column(
        modifier = Modifier.height(17.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        shown.chunked(3).forEachIndexed { row, chunk ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (it in chunk) {
                    // Exams get a solid dot and other items a faint one. On a selected tile, both
                    // use the on-accent colour, with other items at 55% alpha.
                    val color = when {
                        on && it.isExam -> c.onAccent
                        on -> c.onAccent.copy(alpha = 0.55f)
                        it.isExam -> c.text
                        else -> c.tertiary.copy(alpha = 0.45f)
                    }
                    Box(Modifier.size(6.dp).clip(CircleShape).background(color))
                }
                // The count goes on the last row: with five dots shown, (5 - 1) / 3 = 1 selects
                // the second row, which holds two dots followed by "+N".
                if (row == (shown.size - 1) / 3 && extra > 0) {
                    Text(
                        "+$extra",
                        color = if (on) c.onAccent else c.secondary,
                        style = Theme.caption.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = Theme.caption.fontSize * 0.8f,
                        ),
                    )
                }
            }
        }
    }
}
