package com.galravio.dewey.ui.grades

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.CountBadge
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.ScreenHeader
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.bleed
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// A course item's score as displayed
fun scoreText(i: CourseGrade.Item): String = when {
    // A score needs both earned and possible; otherwise the trimmed grade text is shown, or a dash
    // if it is blank.
    i.earned != null && i.possible != null -> "${Fmt.num(i.earned)} / ${Fmt.num(i.possible)}"
    i.grade.trim().isNotEmpty() -> i.grade.trim()
    else -> "—"
}

/** Grades: header, new grades, the classes list and recently graded items. */
@Composable
fun GradesScreen() {
    val model: AppModel = model
    // The value is discarded; the read alone makes this screen recompose when settings change.
    Prefs.revision.intValue // settings reads below stay reactive
    // Keyed on Unit, so grades load once each time the screen enters composition, not on every
    // recomposition; pulling to refresh reruns the same load.
    LaunchedEffect(Unit) { model.twoAtATime(model.classes) { model.loadGrades(it) } }
    val visible = model.gradeClasses
    val reportCard = GradesLook.reportCard

    ScrollPage(onRefresh = { model.twoAtATime(model.classes) { model.loadGrades(it) } }, padding = PaddingValues(12.dp)) {
        // The period comes from the first class whose grades have loaded one, so it stays null
        // until some load finishes.
        val period = model.classes.firstNotNullOfOrNull { model.grades[it.sectionId]?.period }
        ScreenHeader("Grades", period) { GradesLegendSheet() }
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
            // Every item here is new, so the per-item new mark is left off.
            GradeList(freshList, showNew = false)
        }

        if (model.classes.isNotEmpty()) {
            Text("Classes", color = C.text, style = Theme.headline,
                modifier = Modifier.padding(top = if (freshList.isEmpty()) Theme.Space.s else Theme.Space.l)
                    .semantics { heading() })
            Column {
                visible.forEachIndexed { i, course ->
                    key(course.sectionId) {
                        if (i > 0) Divider()
                        // The report card already shows letters, so rows drop theirs while it is
                        // on.
                        ClassGradeRow(course, showLetter = !reportCard)
                    }
                }
            }
            // Hidden classes stay hidden, so say where to bring them back
            val hidden = model.classes.size - visible.size
            // Hidden is all classes minus visible ones, e.g. 5 classes with 3 visible gives "2
            // hidden. Show them again…".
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
        // The whole list is sorted before the first 8 are taken, so the cut keeps the top of the
        // order.
        val recent = recently.sortedWith(order)
        if (recent.isNotEmpty()) {
            Text("Recently graded", color = C.text, style = Theme.headline,
                modifier = Modifier.padding(top = Theme.Space.l).semantics { heading() })
            GradeList(recent.take(8), showNew = true)
        }
    }
}
