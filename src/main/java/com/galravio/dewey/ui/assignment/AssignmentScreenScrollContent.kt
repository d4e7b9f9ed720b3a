package com.galravio.dewey.ui.assignment

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.SubmissionStatus
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.TypeTag
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

import java.util.Date

class AssignmentScreenScrollContent(
    val kind: Kind?,
    val state: ItemState?,
    val gradeItem: CourseGrade.Item?,
    val nav: Nav,
    val id: String,
    val pageUrl: String,
    val model: AppModel,
    val assignmentState: MutableState<Assignment?>,
    val statusState: MutableState<SubmissionStatus?>,
    val checkedAtState: MutableState<Date?>,
    val errorState: MutableState<EngineError?>,
) { @Composable
        /**
         * Draws the header, then exactly one of three bodies: detail cards when loaded, an error
         * when one is set, or a loading skeleton otherwise.
         */
        operator fun invoke(scope: ColumnScope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The header appears only when the item's section resolves to a known course. With
                // no item state, null is passed and nothing is drawn.
                val section = model.course(state?.sectionId)
                if (section != null) {
                    // Null and empty parts are dropped, and a period label longer than three
                    // characters is skipped. For example, "Bio", "3", "Q1" and "Labs" give "BIO ·
                    // 3 · Q1 · LABS".
                    Text(
                        listOfNotNull(
                            GradesLook.abbreviation(section.shortTitle),
                            section.periodLabel.takeIf { it.length <= 3 },
                            model.grades[section.sectionId]?.period,
                            gradeItem?.category
                        ).filter { it.isNotEmpty() }.joinToString(" \u00b7 ").uppercase(),
                        style = Theme.caption.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.6.sp
                        ),
                        color = classColor(section.sectionId),
                        maxLines = 2
                    )
                }

                Text(
                    // Prefer the loaded assignment's title; fall back while loading.
                    assignmentState.value?.title ?: state?.title ?: "Assignment",
                    style = Theme.displaySmall,
                    color = C.text
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (state != null) {
                        TypeTag(state.type)
                    }
                    // The item's own due date is shown only until the
                    // assignment's details have loaded.
                    if (assignmentState.value == null) {
                        Text(
                            text = state?.due?.let { "Due ${Fmt.dayTime(it)}" } ?: "No due date",
                            style = Theme.footnote,
                            color = C.secondary
                        )
                    }
                    // The points total shows whenever it is known, graded or not.
                    gradeItem?.possible?.let {
                        Text(
                            "${Fmt.num(it)} points",
                            style = Theme.footnote,
                            color = C.secondary
                        )
                    }
                }
            }

            val assignment = assignmentState.value
            // Both the assignment and a kind are needed for the cards. An error is shown only when
            // either is missing, so a loaded assignment hides any error still held in errorState.
            if (assignment != null && kind != null) {
                SubmissionCard(kind, assignment, statusState.value, checkedAtState.value, state)
                // The progress card and the type switch are keyed by the item's schoologyId, so
                // both need item state.
                state?.let { ProgressCard(it.schoologyId) }
                // With no item state the grade card gets an empty section id.
                gradeItem?.let { GradeCard(it, state?.sectionId ?: "") }
                Instructions(assignment)
                if (state != null) {
                    TypeSwitch(state.schoologyId)
                }
                // What-if entry, offered only for an ungraded item worth points.
                if (gradeItem != null && gradeItem.earned == null && gradeItem.possible != null) {
                    Text(
                        "What if I get __ / ${Fmt.num(gradeItem.possible)}?",
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = C.accent,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .border(
                                1.2.dp,
                                C.accent,
                                RoundedCornerShape(Theme.Radius.card)
                            )
                            .clickable(
                                onClick = remember(nav, id, state) {
                                    { nav.setWhatIf(id to state?.sectionId) }
                                })
                            .padding(14.dp)
                    )
                }
            } else if (errorState.value != null) {
                // Links in the error open in a sheet tied to this item's id.
                ErrorState(
                    errorState.value!!, pageUrl, null,
                    remember(nav, id) {
                        { u: String -> nav.openSheet(SheetTarget(u, id)) }
                    })
                // On a 403, offer to remove the item from the list.
                if (errorState.value == EngineError.Http(403) && state != null && !state.dismissed) {
                    // The handler is remembered on model, state and nav, so a new lambda is built
                    // only when one of those changes.
                    WideButton(
                        "Remove from my list",
                        Icons.Outlined.Delete, false, C.late,
                        onClick = remember(model, state, nav) {
                            {
                                // Popping right after dismissing leaves the screen, so the button
                                // cannot be pressed again on the dismissed item.
                                model.dismiss(state)
                                nav.pop()
                            }
                        })
                }
            } else {
                SkeletonRows(3)
            }

            Spacer(Modifier.size(60.dp))
        }

}
