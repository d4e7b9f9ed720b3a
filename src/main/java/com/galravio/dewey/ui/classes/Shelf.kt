/*
 * Draws the class shelf: each class either stands as a vertical book spine above a shelf board or
 * lies flat as a full-width row. The split comes from the section ids in ShelfLook.off(); when the
 * font scale is at least 1.6, every class is drawn flat. Shelf gathers the open work for all
 * classes once, then gives each book a due marker from due() and a count of its own open items.
 * Grades come from model.grades, which a LaunchedEffect fills through model.loadGrades. Both kinds
 * of book open the class's materials on click, and a long press shows a menu that calls
 * ShelfLook.toggle for that class, moving it between standing and lying.
 */
package com.galravio.dewey.ui.classes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.ShelfLook
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.spineColor
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.tour.coachTarget
import java.util.Date

/**
 * Fixed dark ink for the white label plate on spines; the plate is always white, so the ink does
 * not follow the theme.
 */
private val LABEL_INK = Color(0xFF15191D)

@Composable
fun Shelf() {
    val model = model
    // Read so the shelf recomposes when preferences change.
    Prefs.revision.intValue
    // Section ids the user has taken off the shelf; a class whose id is in this set is drawn lying
    // flat.
    val off = ShelfLook.off()
    // At large font scales every class is laid flat.
    val flatAll = LocalDensity.current.fontScale >= 1.6f
    // The two lists split the classes with no overlap; in the flat-all case standing is empty and
    // lying holds every class, whatever is in off.
    val standing = if (flatAll) emptyList() else model.classes.filter { it.sectionId !in off }
    val lying = if (flatAll) model.classes else model.classes.filter { it.sectionId in off }
    // One shared instant, so the open-work query and every due() call judge lateness against the
    // same moment.
    val now = Date()
    // Open work for all classes in one list; each book later filters it by sectionId, so the list
    // is scanned once per book for due() and once more for the count.
    val open = model.classes.flatMap { model.openWork(it.sectionId, now) }

    // Keyed on the class list, so the grade loading restarts whenever that list changes.
    LaunchedEffect(model.classes) {
        model.twoAtATime(model.classes) { course -> model.loadGrades(course.sectionId) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.s)) {
        if (standing.isNotEmpty()) {
            Column(Modifier.padding(top = Theme.Space.l)) {
                // Each spine gets weight 1f, so the spines share the row width equally, and bottom
                // alignment stands spines of different heights on the board below.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Theme.Space.xs),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    for (course in standing) {
                        // key ties each book's remembered menu state to its section id rather than
                        // its position, so the state stays with the right class when the list
                        // changes.
                        key(course.sectionId) {
                            BookSpine(
                                course,
                                due(course, open, now),
                                open.count { it.sectionId == course.sectionId },
                                Modifier.weight(1f),
                            )
                        }
                    }
                }
                // The shelf board under the standing books.
                Box(
                    Modifier.fillMaxWidth().height(8.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(c.border)
                )
            }
        }
        for (course in lying) {
            key(course.sectionId) {
                // Putting a book back is offered only when the flat layout is not forced by font
                // scale; in that case standing stays empty whatever ShelfLook holds.
                FlatBook(
                    course,
                    due(course, open, now),
                    open.count { it.sectionId == course.sectionId },
                    canPutBack = !flatAll,
                    modifier = Modifier.padding(top = if (standing.isEmpty()) 0.dp else Theme.Space.xs),
                )
            }
        }
    }
}

/** The most urgent due marker for a class's open work, or null if nothing is due soon. */
private fun due(c: Course, open: List<ItemState>, now: Date): Due? {
    val mine = open.filter { it.sectionId == c.sectionId }
    // The checks run from most to least urgent, so the first match wins: one item due yesterday
    // and one due today give LATE. Items with a null due date never match any check.
    if (mine.any { it.due?.before(now) == true }) return Due.LATE
    if (mine.any { TodoLogic.bucket(it.due, now) == TodoLogic.Bucket.TODAY }) return Due.TODAY
    // Tomorrow is now plus one day; sameDay then matches any item due on that calendar day,
    // whatever its time.
    val tomorrow = Fmt.addDays(now, 1)
    if (mine.any { it.due?.let { d -> Fmt.sameDay(d, tomorrow) } == true }) return Due.TOMORROW
    return null
}

/**
 * Builds the single spoken label for a book by dropping null parts and joining the rest with
 * commas; for example, title "Bio", period "3", grade "A" and no due marker or open work give
 * "Bio, 3, grade A".
 */
private fun classLabel(c: Course, g: CourseGrade?, due: Due?, open: Int): String =
    listOfNotNull(
        c.shortTitle,
        c.periodLabel,
        g?.letter?.let { "grade $it" },
        due?.spoken,
        if (open > 0) "$open open" else null,
    ).joinToString(", ")

/** Rotates content a quarter turn and swaps its measured width and height to match. */
private fun Modifier.upright(): Modifier = rotate(-90f).layout { m, c ->
    val p = m.measure(
        Constraints(maxWidth = if (c.hasBoundedHeight) c.maxHeight else Constraints.Infinity)
    )
    // Reports the swapped size and centres the child inside it, so the rotation about the centre
    // lines it up; text measured at 100 by 20 gets a 20 by 100 box and is placed at (-40, 40). The
    // text's width is capped at the height available, so rotated text cannot run past its box.
    layout(p.height, p.width) {
        p.place(-(p.width - p.height) / 2, (p.width - p.height) / 2)
    }
}

@Composable
private fun BookSpine(course: Course, due: Due?, openCount: Int, modifier: Modifier) {
    val model = model
    val nav = nav
    var menu by remember { mutableStateOf(false) }
    val g = model.grades[course.sectionId]
    // Spine height is fixed per section id, so a book keeps the same height across recompositions.
    val height = height(course.sectionId)
    val shape = RoundedCornerShape(4.dp)

    Box(modifier) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(height.dp)
                .coachTarget("shelf.book.${course.sectionId}")
                .clip(shape)
                .background(spineColor(course.sectionId))
                .combinedClickable(
                    onLongClick = { menu = true },
                    onClick = {
                        nav.push(Route.Materials(course.sectionId, null, course.shortTitle, emptyList()))
                    },
                )
                .clearAndSetSemantics {
                    // Children's semantics are cleared, so this label and the two actions below
                    // are all a screen reader gets; the label still carries the full period label
                    // that the plate may hide.
                    contentDescription = classLabel(course, g, due, openCount)
                    onClick("Opens this class's materials") {
                        nav.push(Route.Materials(course.sectionId, null, course.shortTitle, emptyList()))
                        true
                    }
                    onLongClick("Take off the shelf") {
                        menu = true
                        true
                    }
                }
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The title area is the spine height minus 86dp, below 14dp of top padding; a
                // 209dp spine leaves 123dp for the rotated title.
                Box(
                    Modifier.padding(top = 14.dp).height((height - 58 - 28).dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        course.shortTitle,
                        Modifier.upright(),
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                Spacer(Modifier.weight(1f))
            }
            // Label plate near the foot of the spine.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 5.dp, end = 5.dp, bottom = 8.dp)
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Period labels longer than three characters are left off the narrow plate: "P3"
                // shows, "Period 3" shows as an empty line.
                Text(
                    course.periodLabel.takeIf { it.length <= 3 } ?: "",
                    color = LABEL_INK,
                    maxLines = 1,
                    style = Theme.caption.copy(fontWeight = FontWeight.Bold),
                )
                // An en dash stands in when there is no grade for this class in model.grades.
                Text(
                    g?.letter ?: "\u2013",
                    color = LABEL_INK,
                    maxLines = 1,
                    style = Theme.displaySmall,
                )
            }
            if (due != null) {
                DueRibbon(due, Modifier.align(Alignment.TopEnd).padding(end = 3.dp))
            }
        }
        // The menu is a sibling of the spine in the outer Box. Toggling adds the id to ShelfLook's
        // off set, and Shelf then lists the class among the lying books.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text("Take off the shelf") },
                onClick = {
                    menu = false
                    ShelfLook.toggle(course.sectionId)
                },
                leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
            )
        }
    }
}

/** Spine height in dp, varied per class so the shelf looks uneven. */
private fun height(id: String): Int {
    // Sums the character codes of the id, takes the sum mod 5 and multiplies by 9, so heights are
    // 200, 209, 218, 227 or 236. For example, "AB" sums to 131, 131 mod 5 is 1, giving 209.
    var sum = 0
    for (ch in id) sum += ch.code
    return 200 + sum % 5 * 9
}

@Composable
private fun DueRibbon(due: Due, modifier: Modifier = Modifier) {
    // LATE uses the late color and the other markers use the accent. TOMORROW is drawn outlined,
    // with a card fill and a colored border, while the others are filled with a white border.
    val color = if (due == Due.LATE) c.late else c.accent
    val shape = RibbonShape(6f)
    val outlined = due == Due.TOMORROW
    Box(
        modifier
            .width(13.dp)
            .height(55.dp)
            .clip(shape)
            .background(if (outlined) c.card else color)
            .border(1.5.dp, if (outlined) color else Color.White, shape)
            .padding(top = 3.dp, bottom = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text color matches the fill: the marker color on the outlined TOMORROW ribbon, the card
        // color on a LATE ribbon and the on-accent color otherwise. softWrap is off so the label
        // stays one line before it is rotated.
        Text(
            due.label,
            Modifier.upright(),
            color = if (outlined) color else if (due == Due.LATE) c.card else c.onAccent,
            softWrap = false,
            maxLines = 1,
            style = Theme.ribbon,
        )
    }
}

@Composable
private fun DueTag(due: Due) {
    // Uses the same color rules as DueRibbon, except that the border is always drawn in the marker
    // color.
    val color = if (due == Due.LATE) c.late else c.accent
    val outlined = due == Due.TOMORROW
    val shape = RoundedCornerShape(3.dp)
    Text(
        due.label,
        Modifier
            .clip(shape)
            .background(if (outlined) c.card else color)
            .border(1.5.dp, color, shape)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color = if (outlined) color else if (due == Due.LATE) c.card else c.onAccent,
        maxLines = 1,
        style = Theme.caption.copy(fontWeight = FontWeight.Black, letterSpacing = 0.4.sp),
    )
}

@Composable
private fun FlatBook(
    course: Course,
    due: Due?,
    openCount: Int,
    canPutBack: Boolean,
    modifier: Modifier,
) {
    val model = model
    val nav = nav
    var menu by remember { mutableStateOf(false) }
    val g = model.grades[course.sectionId]

    Box(modifier) {
        // The row is tagged with two tour targets: one per section id and one shared by every flat
        // book.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .coachTarget("shelf.flat.${course.sectionId}")
                .coachTarget("shelf.flat.any")
                .clip(RoundedCornerShape(Theme.Radius.tag))
                .background(c.card)
                .combinedClickable(
                    onLongClick = { if (canPutBack) menu = true },
                    onClick = {
                        nav.push(Route.Materials(course.sectionId, null, course.shortTitle, emptyList()))
                    },
                )
                .clearAndSetSemantics {
                    contentDescription = classLabel(course, g, due, openCount)
                    onClick("Opens this class's materials") {
                        nav.push(Route.Materials(course.sectionId, null, course.shortTitle, emptyList()))
                        true
                    }
                    // The long-press action is added to semantics only when it can do something,
                    // so screen readers are not offered an empty action.
                    if (canPutBack) {
                        onLongClick("Put on the shelf") {
                            menu = true
                            true
                        }
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A strip in the class color marks the flat book; spines use spineColor instead.
            Box(Modifier.width(6.dp).height(52.dp).background(classColor(course.sectionId)))
            Spacer(Modifier.width(Theme.Space.m))
            Row(
                Modifier
                    .weight(1f)
                    .padding(vertical = Theme.Space.s)
                    .padding(end = Theme.Space.m),
                horizontalArrangement = Arrangement.spacedBy(Theme.Space.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight with fill off lets a long title shrink and wrap to two lines without
                // taking spare space; the Spacer below takes that space and pushes the tag, count
                // and grade to the end.
                Text(
                    course.shortTitle,
                    Modifier.weight(1f, fill = false),
                    color = c.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(
                    course.periodLabel,
                    color = c.tertiary,
                    maxLines = 1,
                    style = Theme.footnote,
                )
                Spacer(Modifier.weight(1f))
                if (due != null) {
                    DueTag(due)
                }
                // The open count is shown only when the class has open work, matching the spoken
                // label, which also leaves out a zero count.
                if (openCount > 0) {
                    Text(
                        "$openCount open",
                        color = c.accent,
                        maxLines = 1,
                        style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                // An en dash stands in when there is no grade for this class, as on the spine
                // plate.
                Text(
                    g?.letter ?: "\u2013",
                    color = c.text,
                    maxLines = 1,
                    style = Theme.displaySmall,
                )
            }
        }
        // This menu is reached only when canPutBack is true. Toggling removes the id from the off
        // set, so the class stands as a spine again.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text("Put on the shelf") },
                onClick = {
                    menu = false
                    ShelfLook.toggle(course.sectionId)
                },
                leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
            )
        }
    }
}

/** Loads the grades for the course's section. */
suspend fun loadCourseGrades(model: AppModel, course: Course) = model.loadGrades(course.sectionId)
