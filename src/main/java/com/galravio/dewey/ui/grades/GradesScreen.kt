/*
 * Builds the Grades tab from AppModel state: a header with a legend sheet, an optional report-card
 * grid of letters, a "New" list, one row per visible class, and a "Recently graded" list. All
 * per-class data comes from model.grades, keyed by Course.sectionId. The rows, grid and recent
 * list use model.gradeClasses, while model.classes drives loading, the skeleton and the hidden
 * count. Grades load for every class when the screen enters composition and reload with true on
 * pull-to-refresh. Taps push Route.CourseGrades or Route.GradeDetail through the nav, and a
 * long-press on a class row calls GradesLook.toggle for that section.
 */
package com.galravio.dewey.ui.grades

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.CountBadge
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.LocalNav
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.NewTag
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScreenHeader
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.bleed
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.impactColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.coachTarget
import java.util.Locale

// A course item's score as displayed
fun scoreText(i: CourseGrade.Item): String = when {
    // When both numbers are present they win over the text grade, so earned 18 and possible 20
    // shows the two Fmt.num results joined by " / " even if grade holds text. A blank or
    // whitespace-only grade falls through to the dash.
    i.earned != null && i.possible != null -> "${Fmt.num(i.earned)} / ${Fmt.num(i.possible)}"
    i.grade.trim().isNotEmpty() -> i.grade.trim()
    else -> "—"
}

/** Grades: header, new grades, the classes list and recently graded items. */
@Composable
fun GradesScreen() {
    // Read into a local because the refresh lambda and the effect below are not composable
    // contexts and use this captured value.
    val model: AppModel = model
    // The value itself is discarded; only the read matters.
    Prefs.revision.intValue // settings reads below stay reactive
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition. It uses loadSectionGrades, so loadGrades gets its default second argument,
    // unlike the refresh below.
    LaunchedEffect(Unit) { model.twoAtATime(model.classes) { loadSectionGrades(model, it) } }
    // visible drives the report card, the class rows and the recent list, while model.classes is
    // the full set used for loading, the skeleton, the header period and the hidden count.
    val visible = model.gradeClasses
    val reportCard = GradesLook.reportCard

    // Pull-to-refresh runs the same per-class pass as the initial load, but through
    // refreshSectionGrades, which passes true to loadGrades.
    ScrollPage(onRefresh = { model.twoAtATime(model.classes) { refreshSectionGrades(model, it) } }, padding = PaddingValues(12.dp)) {
        // The header period is the first non-null period among the loaded grades, in model.classes
        // order; it stays null until such a class has loaded.
        val period = model.classes.firstNotNullOfOrNull { model.grades[it.sectionId]?.period }
        ScreenHeader("Grades", period) { GradesLegendSheet() }
        // The skeleton shows only while the class list itself is empty; once classes exist, each
        // row shows its own spinner. The report card needs both the setting and at least one
        // visible class, so ReportCardRow never gets an empty list from here.
        if (model.classes.isEmpty()) SkeletonRows(4)
        else if (reportCard && visible.isNotEmpty()) ReportCardRow(visible, modifier = Modifier.padding(top = Theme.Space.xs).bleed(16.dp))

        // New grades, with a shortcut to mark them all seen
        val freshList = model.newGrades()
        if (freshList.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = Theme.Space.s)) {
                Text("New", color = C.text, style = Theme.headline)
                Spacer(Modifier.width(8.dp))
                CountBadge(freshList.size.toString())
                Spacer(Modifier.weight(1f))
                Text("Mark all seen", color = C.accent, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clickable { model.markAllGradesSeen() }.padding(4.dp))
            }
            // showNew is false because every row here already comes from newGrades, so a NEW tag
            // would only repeat the section title.
            GradeList(freshList, showNew = false)
        }

        if (model.classes.isNotEmpty()) {
            // Top padding drops to Space.s when there is no New section above, matching the
            // padding the New row itself would have used.
            Text("Classes", color = C.text, style = Theme.headline,
                modifier = Modifier.padding(top = if (freshList.isEmpty()) Theme.Space.s else Theme.Space.l)
                    .semantics { heading() })
            Column {
                // key(sectionId) ties each row's remembered state, such as its open menu, to the
                // class rather than its position, so hiding or reordering a class does not hand
                // its state to a neighbour.
                visible.forEachIndexed { i, course ->
                    key(course.sectionId) {
                        if (i > 0) Divider()
                        // With the report card on, the letters already show in the grid, so the
                        // rows show only the percentage.
                        ClassGradeRow(course, showLetter = !reportCard)
                    }
                }
            }
            // Hidden classes stay hidden, so say where to bring them back
            val hidden = model.classes.size - visible.size
            // With 5 classes and 3 visible this reads "2 hidden. Show them again…"; with exactly
            // one hidden, the pronoun becomes "it".
            if (hidden > 0) Text("$hidden hidden. Show ${if (hidden == 1) "it" else "them"} again in Settings → Grades.",
                color = C.tertiary, style = Theme.footnote)
        }

        // Recently graded — every scored item on the visible classes
        val recently = visible.flatMap { course ->
            model.grades[course.sectionId]?.items.orEmpty()
                .filter { it.earned != null }
                .map { course to it }
        }
        // The comparator is kept across recompositions for the same model
        val order = remember(model) {
            Comparator<Pair<Course, CourseGrade.Item>> { a, b -> model.gradedOrder(a.second, b.second) }
        }
        // The list holds every item with a non-null earned score across the visible classes, so
        // hidden classes are excluded. Each item is paired with its course for the subtitle and
        // navigation, then sorted by model.gradedOrder.
        val recent = recently.sortedWith(order)
        if (recent.isNotEmpty()) {
            Text("Recently graded", color = C.text, style = Theme.headline,
                modifier = Modifier.padding(top = Theme.Space.l).semantics { heading() })
            // Only the first 8 in gradedOrder are shown. Here showNew is true, so each item still
            // reported by isNewGrade gets a NEW tag beside its title.
            GradeList(recent.take(8), showNew = true)
        }
    }
}

/**
 * Report-card grid with one tile per class: its letter in the class colour over an abbreviated
 * title, wrapped into rows of equal-width cells. Tapping a tile opens that class's grades, and a
 * dot marks classes with new grades.
 */
@Composable
private fun ReportCardRow(classes: List<Course>, modifier: Modifier = Modifier) {
    val m = model
    val nav = nav
    val big = LocalDensity.current.fontScale >= 1.6f
    // At a font scale of 1.6 or more the grid is capped at 3 columns; otherwise all classes share
    // one row, up to 6. For example, 8 classes at normal scale give perRow 6, so rows of 6 and 2,
    // and the second row gets 4 trailing spacers. An empty list would still give perRow 1 and
    // simply draw no rows.
    val perRow = if (big) 3 else classes.size.coerceIn(1, 6)
    val border = C.border
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(C.card)
            .drawBehind {
                // hairlines along the top and bottom edges
                val stroke = 1.dp.toPx()
                // The lines sit at y 0 and y size.height, and strokes are centred on them, so half
                // of each hairline falls outside the card background.
                drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), stroke)
                drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), stroke)
            }
            .padding(horizontal = Theme.Space.s, vertical = Theme.Space.l),
        verticalArrangement = Arrangement.spacedBy(Theme.Space.m),
    ) {
        // chunked keeps the input order, so tiles read left to right, then top to bottom, in
        // visible-class order.
        for (chunk in classes.chunked(perRow)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (c in chunk) {
                    val g = m.grades[c.sectionId]
                    val newCount = m.newGradeCount(c.sectionId)
                    // weight(1f) gives each tile an equal share of its row, and together with the
                    // trailing spacers this keeps columns aligned across rows.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)                        // touch target
                            .clickable { nav.push(Route.CourseGrades(c.sectionId)) }
                            .clearAndSetSemantics {                  // one TalkBack stop
                                // For example, shortTitle "Bio", letter "B+" and 2 new give "Bio,
                                // B+, 2 new grades". With no grades and nothing new the result is
                                // "Bio, no grade", because listOfNotNull drops the null new-count
                                // text.
                                val newText = when {
                                    newCount > 0 -> if (newCount == 1) "1 new grade" else "$newCount new grades"
                                    else -> null
                                }
                                contentDescription = listOfNotNull(
                                    c.shortTitle,
                                    g?.letter ?: "no grade",
                                    newText,
                                ).joinToString(", ")
                                role = Role.Button
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Theme.Space.xs),
                    ) {
                        // unread-letter dot anchored top-end of the letter
                        Box(contentAlignment = Alignment.TopStart) {
                            // A missing letter shows a dash in the tertiary colour instead of the
                            // class colour.
                            Text(g?.letter ?: "–", style = Theme.display, maxLines = 1,
                                 color = if (g?.letter == null) C.tertiary else classColor(c.sectionId))
                            if (newCount > 0) {
                                // The dot is aligned to the box's top end, then shifted 8dp right
                                // and 4dp down, so it sits just past the letter's corner.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(8.dp, 4.dp)
                                        .size(8.dp).clip(CircleShape).background(C.accent),
                                )
                            }
                        }
                        Text(GradesLook.abbreviation(c.shortTitle), style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                             color = C.secondary, maxLines = 1)
                    }
                }
                // fill empty cells with weighted spacers so short chunks keep alignment
                repeat(perRow - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shared list of graded items with their course: title, optional NEW tag, course name, score and
 * optional impact. Tapping a row opens GradeDetail for that section and item id.
 */
@Composable
private fun GradeList(rows: List<Pair<Course, CourseGrade.Item>>, showNew: Boolean) {
    // Read once here; the click handler below is not a composable context.
    val model = model
    val nav = nav
    Column {
        // Each row is a (course, item) pair destructured here; dividers go between rows, never
        // above the first.
        rows.forEachIndexed { index, (course, item) ->
            if (index > 0) Divider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.push(Route.GradeDetail(course.sectionId, item.id)) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) makes the title take the space left over by the NEW tag and
                        // ellipsize first, so the tag stays visible on long titles.
                        Text(
                            item.title, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                            color = C.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        if (showNew && model.isNewGrade(item.id)) {
                            Spacer(Modifier.width(6.dp)); NewTag()
                        }
                    }
                    Text(course.shortTitle, style = Theme.footnote, color = C.secondary)
                }
                // The right column shows the score from scoreText, with the impact under it only
                // when item.impact is non-null, formatted by Fmt.signed and coloured by
                // impactColor.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
                    Text(scoreText(item), style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                    item.impact?.let {
                        Text(
                            Fmt.signed(it), style = Theme.caption,
                            color = impactColor(it),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One class row shows a colour bar, the title with a new-count badge, a line with the distance
 * from the model's cutoff plus the period, a sparkline with the score, and the first item in
 * gradedOrder. A tap opens the class; a long-press opens a menu with Hide from Grades.
 */
@Composable
private fun ClassGradeRow(course: Course, showLetter: Boolean) {
    val model = model
    val nav = nav
    // Plain remember rather than rememberSaveable, so the menu flag resets to false when the
    // activity is recreated.
    val menu = remember { mutableStateOf(false) }
    val g = model.grades[course.sectionId]
    val cutoff = model.cutoff(course.sectionId)
    val newCount = model.newGradeCount(course.sectionId)
    // d is null when grades are not loaded or pct is null. For example, pct 91.4 with cutoff 90.0
    // gives d = 1.4.
    val d = g?.pct?.let { it - cutoff }
    // This becomes the merged TalkBack label for the row, e.g. "Bio, 1 new grade, B+, 91.4
    // percent". Locale.US keeps the decimal point regardless of device locale.
    val description =
        listOfNotNull(
            course.shortTitle,
            if (newCount > 0) {
                if (newCount == 1) {
                    "1 new grade"
                } else {
                    "$newCount new grades"
                }
            } else {
                null
            },
            g?.pct?.let { pct ->
                "${g.letter.orEmpty()}, ${String.format(Locale.US, "%.1f", pct)} percent"
            },
        ).joinToString(", ")
    // The Box holds both the row and its DropdownMenu, so the menu anchors to this row.
    Box(contentAlignment = Alignment.TopStart) {
        // The coachTarget id includes the sectionId, so each class row is its own target.
        // mergeDescendants, together with the description set on it, makes the whole row one
        // accessibility node.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .coachTarget("grades.class.${course.sectionId}")
                    .combinedClickable(
                        onClick = { openClassDetail(nav, course) },
                        onLongClickLabel = "Hide from Grades",
                        onLongClick = { menu.value = true },
                    ).semantics(mergeDescendants = true) { contentDescription = description }
                    .padding(vertical = Theme.Space.m),
            horizontalArrangement = Arrangement.spacedBy(Theme.Space.m),
            verticalAlignment = Alignment.Top,
        ) {
            // A 4×32dp bar in the class colour, the same classColor used for letters in the report
            // card.
            Box(
                Modifier
                    .padding(top = 2.dp)
                    .size(4.dp, 32.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(classColor(course.sectionId)),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Theme.Space.xs)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Theme.Space.m),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                course.shortTitle,
                                Modifier.weight(1f, fill = false),
                                color = C.text,
                                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (newCount > 0) {
                                Spacer(Modifier.width(6.dp))
                                CountBadge("$newCount new")
                            }
                        }
                        // Second line: delta against the cutoff (green at or above, red
                        // below) followed by the period.
                        Text(
                            buildAnnotatedString {
                                // With d = 1.4 this reads "+1.4 over A" in the good colour, then
                                // the period label. With d = -2.0 it reads "2.0 under A" in the
                                // late colour, since abs drops the sign and "under" carries it. d
                                // of exactly 0 counts as over: "+0.0 over A".
                                if (d != null) {
                                    withStyle(
                                        SpanStyle(
                                            color = if (d >= 0) C.good else C.late,
                                            fontWeight = FontWeight.SemiBold,
                                        ),
                                    ) {
                                        if (d >= 0) {
                                            append(String.format(Locale.US, "+%.1f over A", d))
                                        } else {
                                            append(String.format(Locale.US, "%.1f under A", kotlin.math.abs(d)))
                                        }
                                    }
                                    withStyle(SpanStyle(color = C.tertiary)) {
                                        append(" · ${course.periodLabel}")
                                    }
                                } else {
                                    // Without a delta, only the period label shows.
                                    withStyle(SpanStyle(color = C.tertiary)) { append(course.periodLabel) }
                                }
                            },
                            maxLines = 1,
                            style = Theme.footnote,
                        )
                    }
                    // Trend sparkline against the cutoff, then the current score.
                    g?.pct?.let { pct ->
                        val vals = g.history.mapNotNull { it.pct }
                        // The let block ends with a Row, so it returns Unit rather than null, and
                        // the run fallback below runs only when g or its pct is null. Sparkline
                        // needs at least two history points with a pct; this guard also keeps its
                        // min, max and divide by size − 1 away from empty or single lists.
                        if (vals.size > 1) Sparkline(vals, cutoff)
                        // The minimum width is 84dp with a letter and 56dp without, so scores line
                        // up at the right edge across rows of the same mode.
                        Row(
                            modifier = Modifier.widthIn(min = if (showLetter) 84.dp else 56.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            if (showLetter) {
                                // Optional letter beside the exact percentage.
                                Text(
                                    g.letter.orEmpty(),
                                    color = C.text,
                                    style = Theme.displaySmall,
                                )
                            }
                            Text(
                                Fmt.pct(pct),
                                color = C.text,
                                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                    } ?: run {
                        // Error-aware placeholder: a failed load shows an error
                        // instead of spinning forever.
                        when {
                            // Order matters here. An error with no grades shows "Couldn't load".
                            // Loaded grades without a pct show "No grades yet", even if an error
                            // is recorded. Nothing loaded and no error shows a spinner.
                            model.gradeErrors[course.sectionId] != null && g == null ->
                                Text("Couldn't load", color = C.secondary, style = Theme.footnote)
                            g != null -> Text("No grades yet", color = C.secondary, style = Theme.footnote)
                            else ->
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = C.secondary,
                                )
                        }
                    }
                }
                // The bottom line appears only when the class has a pct. It shows the minimum,
                // under gradedOrder, of the items with an earned score, which is the item that
                // would come first for this class in the ascending Recently graded sort. With no
                // scored items there is no line.
                g
                    ?.takeIf { it.pct != null }
                    ?.items
                    ?.filter { it.earned != null }
                    ?.minWithOrNull { a, b -> model.gradedOrder(a, b) }
                    ?.let { it ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                it.title,
                                Modifier.weight(1f),
                                color = C.secondary,
                                style = Theme.footnote,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                scoreText(it),
                                color = C.secondary,
                                style = Theme.footnote,
                            )
                            it.impact?.let { imp ->
                                Text(
                                    Fmt.signed(imp),
                                    color = impactColor(imp),
                                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                                )
                            }
                        }
                    }
            }
        }
        // Long-press menu: hides the course from this screen.
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            // The menu is closed first, then GradesLook.toggle flips this section's visibility.
            DropdownMenuItem(
                text = { Text("Hide from Grades") },
                onClick = {
                    menu.value = false
                    GradesLook.toggle(course.sectionId)
                },
                leadingIcon = { Icon(Icons.Outlined.Close, contentDescription = null) },
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ClassGradeCard(
    course: Course,
    showLetter: Boolean,
) { // one class's grade panel; tapping the body opens _its_ detail screen
    val nav = LocalNav.current
    var menu by rememberSaveable(course.sectionId) { mutableStateOf(false) }
    val name = course.shortTitle
    Box(
        Modifier
            .padding(bottom = 10.dp)
            .fillMaxWidth()
            .combinedClickable(
                onClick = { nav.push(Route.CourseGrades(course.sectionId)) },
                onLongClick = { menu = true },
            ),
    ) {
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(C.background)) {
            Column(Modifier.padding(20.dp)) {
                Text(name, color = C.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(course.sectionTitle, color = C.tertiary, fontSize = 10.sp, fontFamily = Theme.code.fontFamily)
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {}
    }
}

/**
 * Draws the pct history as a 96×28dp polyline over a dashed line at the cutoff; callers must pass
 * at least two values.
 */
@Composable
private fun Sparkline(vals: List<Double>, cutoff: Double) {
    val accent = C.accent
    val good = C.good
    // vertical range always spans 0..100 and dips a little below the lowest point or the cutoff
    val lo = maxOf(0.0, minOf(vals.min(), cutoff) - 3)
    // For example, vals 82, 88, 91 with cutoff 90 give lo = max(0, 82 − 3) = 79 and hi = max(100,
    // 91) = 100. lo is at least 3 below the smallest value and hi is at least the largest, so hi −
    // lo is always at least 3 and never zero.
    val hi = maxOf(100.0, vals.max())
    // The draw lambda is rebuilt only when one of the listed inputs changes, including the list of
    // values.
    Canvas(
        modifier = Modifier.size(96.dp, 28.dp),
        onDraw = remember<DrawScope.() -> Unit>(cutoff, lo, hi, good, vals, accent) {
            {
                // Maps a value to a canvas y, with hi at the top and lo at the bottom. With lo 79
                // and hi 100, y(90) = height × (1 − 11/21), about 0.48 × height.
                fun y(v: Double) = (size.height * (1 - (v - lo) / (hi - lo))).toFloat()
                drawLine(
                    good.copy(alpha = 0.5f),
                    Offset(0f, y(cutoff)),
                    Offset(size.width, y(cutoff)),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f),
                )
                val p = Path()
                // Points are spaced evenly by index, not by date, so 3 values land at x = 0,
                // width/2 and width.
                vals.forEachIndexed { i, v ->
                    val x = size.width * i / (vals.size - 1)
                    if (i == 0) p.moveTo(x, y(v)) else p.lineTo(x, y(v))
                }
                drawPath(p, accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            }
        },
    )
}

// Loads the course's grades using loadGrades' default for the second argument.
internal suspend fun loadSectionGrades(model: AppModel, course: Course) {
    model.loadGrades(course.sectionId)
}

/**
 * Pull-to-refresh counterpart of loadSectionGrades; it passes true as loadGrades' second argument.
 */
internal suspend fun refreshSectionGrades(model: AppModel, course: Course) {
    model.loadGrades(course.sectionId, true)
}

// Opens a class's grades page.
private fun openClassDetail(nav: Nav, course: Course) = nav.push(Route.CourseGrades(course.sectionId))

/** The header's legend button: a sheet that says what the marks on the rows mean. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GradesLegendSheet() {
    // Sheet visibility is local, non-saveable state: the info button sets it, and dismissing the
    // sheet clears it.
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.Outlined.Info, "What the marks mean", tint = C.secondary) }
    if (open) ModalBottomSheet(onDismissRequest = { open = false }, containerColor = C.background) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(Theme.Space.m)) {
            Text("Reading your grades", style = Theme.headline, color = C.text)
            // Fixed explanatory lines for the marks drawn by the class rows and item lists, such
            // as the delta text, the sparkline, impact values and the NEW tag.
            for (line in listOf(
                "+1.4 over A: how far the class sits above your A line; under means below it.",
                "The small line is the class's trend; the dashed line is the A line.",
                "+0.3 or -0.3 beside a score: how much that item moved the class grade.",
                "NEW: graded in the last week and not yet opened.",
                "Long-press a class to hide it. Settings → Grades brings it back.",
            )) Text(line, style = Theme.subhead, color = C.secondary)
        }
    }
}
