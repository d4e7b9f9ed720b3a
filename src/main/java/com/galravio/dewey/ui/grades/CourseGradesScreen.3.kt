package com.galravio.dewey.ui.grades

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.coachTarget

// Grade summary card for one section.
@Composable
private fun Summary(sectionId: String, real: CourseGrade?, startWhatIf: () -> Unit) {
    val m = model
    val course = m.course(sectionId)
    val grade = real
    Card(gap = 16.dp) {
        val t = course?.shortTitle.orEmpty()
        val period = grade?.period ?: "Current period"
        // Only non-null, non-empty parts are joined, so a blank period label leaves no stray
        // separator. For example, "P3" and "Q2" give "P3 · Q2", while "" and "Q2" give "Q2".
        val meta = listOfNotNull(course?.periodLabel, period).filter { it.isNotEmpty() }.joinToString(" · ")
        Row(verticalAlignment = Alignment.Top) {
            // The weight lets this column fill the row, which keeps the as-of time at the right
            // edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(t, style = Theme.title, color = C.text)
                Text(meta, style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = C.secondary)
                Row(verticalAlignment = Alignment.Bottom) {
                    // A dash stands in when there is no grade or no letter.
                    Text(grade?.letter ?: "—", style = Theme.display, color = C.text)
                    Spacer(Modifier.width(8.dp))
                    Text(Fmt.pct(grade?.pct, 2), style = Theme.title.copy(fontWeight = FontWeight.Medium),
                        color = C.text, modifier = Modifier.padding(bottom = 4.dp))
                }
                if (grade != null) {
                    // Any mode other than exactly "weighted" is labelled as total points.
                    Text(if (grade.mode == "weighted") "Weighted by category" else "Total points",
                        style = Theme.footnote, color = C.tertiary)
                }
                // The what-if button is only offered once the grade has a percentage.
                if (grade?.pct != null) {
                    PillButton("Try what-if scores", onClick = startWhatIf,
                        modifier = Modifier.padding(top = 4.dp).coachTarget("grades.whatif"))
                }
            }
            // The as-of time is shown only when this section has an entry in gradesAsOf.
            m.gradesAsOf[sectionId]?.let {
                Text(Fmt.ago(it), style = Theme.caption, color = C.tertiary)
            }
        }
    }
}
