package com.galravio.dewey.ui.todo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.Reminders
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.tour.coachTarget
import java.util.Date

@Composable
private fun DueText(item: ItemState, now: Date, modifier: Modifier) {
    model.revision.intValue // observe mutation -> recompose
    // Exams pass studied instead of done as their completion flag; a null late means the item is
    // not treated as late at all.
    val late = if (TodoLogic.showsLate(
            item.type,
            item.isQuiz,
            if (item.isExam) item.studied else item.done,
            item.turnedIn,
            item.submitted,
            item.inSchoology,
        )
    ) TodoLogic.daysLate(item.due, now) else null
    val color = if (late != null) C.late else C.secondary
    val accent = C.accent
    val secondary = C.secondary
    val base =
        buildAnnotatedString {
            withStyle(SpanStyle(color = color)) {
                append(Fmt.due(item.due, now))
                // A count of 1 gives "1 day late" and 3 gives "3 days late"; 0 shows only "late"
                // with no count.
                if (late != null && late > 0) {
                    append(" · $late day${if (late == 1) "" else "s"} late")
                } else if (late != null && late == 0) {
                    append(" · late")
                }
            }
            if (item.isExam && !item.submitted && !item.turnedIn) {
                val dueL = Fmt.due(item.due, now).lowercase()
                // The "Test " prefix is dropped so the countdown can be compared with the due
                // label.
                val countdown = Reminders.testCountdown(item.due, now)?.removePrefix("Test ")
                // Skip the countdown when the due label already says the same thing
                val redundant = countdown != null && dueL.startsWith(countdown.lowercase())
                val studyPart =
                    (if (redundant || countdown == null) "" else " · $countdown") +
                        " · " + (if (item.studied) "studied" else "not studied")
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

@Composable
private fun RowAction(item: ItemState, submitUrl: String) {
    model.revision.intValue // observe mutation -> recompose
    val m = model
    val nav = nav
    val coachAction = "todo.action.${item.schoologyId}"
    val mod = Modifier.coachTarget(coachAction)
    // Order matters: submitted hides the action even when turnedIn is also set, and an exam with
    // no dropbox that is not turned in gets no button.
    when {
        item.submitted -> {}
        // Undo returns the item to DONE, not to its starting state.
        item.turnedIn -> PillButton("Undo", C.secondary, onClick = { m.setProgress(item, AppModel.Progress.DONE) }, modifier = mod)
        item.hasDropbox -> PillButton("Submit", filled = true, onClick = { nav.openSheet(SheetTarget(submitUrl, item.schoologyId)) }, modifier = mod)
        !item.isExam -> PillButton("Turn in", C.good, onClick = { setFromRow(m, item, AppModel.Progress.TURNED_IN) }, modifier = mod)
    }
}
