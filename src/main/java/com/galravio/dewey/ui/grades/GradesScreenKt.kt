package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.ui.CountBadge
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.impactColor
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.tour.coachTarget
import java.util.Locale

@Composable
private fun ClassGradeRow(course: Course, showLetter: Boolean) {
    val model = model
    val nav = nav
    // Remembered across recompositions. A long press opens the menu, and dismissing or choosing an
    // item closes it.
    val menu = remember { mutableStateOf(false) }
    val g = model.grades[course.sectionId]
    val cutoff = model.cutoff(course.sectionId)
    val newCount = model.newGradeCount(course.sectionId)
    // Signed distance from the cutoff, null when there is no grade or no percentage yet. Example:
    // pct 91.4 with cutoff 90.0 gives d = 1.4, shown as "+1.4 over A".
    val d = g?.pct?.let { it - cutoff }
    // The row merges its children into one spoken label, built from the non-null parts. Example:
    // "Bio, 2 new grades, A, 93.5 percent". Locale.US keeps the decimal point a dot on every
    // device. An empty letter leaves the part starting with ", ".
    val description =
        listOfNotNull(
            course.shortTitle,
            if (newCount > 0) {
                // Singular wording for exactly one new grade.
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
    // The Box lets the DropdownMenu anchor to the row's top-start corner without taking part in
    // the row layout.
    Box(contentAlignment = Alignment.TopStart) {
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
                            // With fill = false the title shrinks and ellipsizes only when space
                            // runs out, so the badge stays right after it rather than at the row's
                            // end.
                            Text(
                                course.shortTitle,
                                Modifier.weight(1f, fill = false),
                                color = C.text,
                                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The badge and its spacer appear only when there are unseen grades.
                            if (newCount > 0) {
                                Spacer(Modifier.width(6.dp))
                                CountBadge("$newCount new")
                            }
                        }
                        // Second line: delta against the cutoff (green at or above, red
                        // below) followed by the period.
                        Text(
                            buildAnnotatedString {
                                if (d != null) {
                                    withStyle(
                                        SpanStyle(
                                            color = if (d >= 0) C.good else C.late,
                                            fontWeight = FontWeight.SemiBold,
                                        ),
                                    ) {
                                        // Exactly at the cutoff counts as over and reads "+0.0
                                        // over A".
                                        if (d >= 0) {
                                            append(String.format(Locale.US, "+%.1f over A", d))
                                        } else {
                                            // abs drops the minus sign, since "under" already
                                            // carries it. Example: d = -2.3 reads "2.3 under A".
                                            append(String.format(Locale.US, "%.1f under A", kotlin.math.abs(d)))
                                        }
                                    }
                                    withStyle(SpanStyle(color = C.tertiary)) {
                                        append(" · ${course.periodLabel}")
                                    }
                                } else {
                                    // Without a delta, the period stands alone with no leading
                                    // separator.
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
                        // A line needs at least two points. History entries without a percentage
                        // are dropped first, so one scored entry draws no sparkline.
                        if (vals.size > 1) Sparkline(vals, cutoff)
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
                            // The error text wins only when no grade object exists. A loaded grade
                            // with no percentage shows "No grades yet" even if an error is also
                            // recorded. With neither grade nor error, the spinner stays up.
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
                // The detail line appears only when the course has a percentage. It shows the one
                // graded item (earned set) that sorts first under model.gradedOrder. No graded
                // items means minWithOrNull returns null and the line is skipped.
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
            // The menu closes before the course is toggled by its sectionId, so it never lingers
            // over a row that is leaving.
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
