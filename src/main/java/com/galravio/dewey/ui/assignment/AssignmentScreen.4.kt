package com.galravio.dewey.ui.assignment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.QuizInfo
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

@Composable
private fun QuizFacts(q: QuizInfo) {
    // Any state other than "in_progress" or "submitted", including an unknown one, is shown as not
    // started.
    when (q.state) {
        "in_progress" -> {
            StatusLine(Icons.Outlined.Schedule, "Attempt in progress", C.late)
            Text(
                "Started on Schoology but not turned in. Resume it there.",
                style = Theme.footnote, color = C.secondary,
            )
        }
        "submitted" -> StatusLine(Icons.Outlined.CheckCircle, "Submitted on Schoology", C.good)
        else -> {
            StatusLine(Icons.Outlined.Assignment, "Not started")
            Text(
                "Test / quiz on Schoology. It only opens when you tap Take on Schoology.",
                style = Theme.footnote, color = C.secondary,
            )
        }
    }
    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The score row appears only with a score. The max and the letter are each appended with
        // their separator only when present, so a missing one leaves no stray " / " or " · ".
        q.score?.let { s ->
            val max = q.maxPoints?.let { " / ${Fmt.num(it)}" } ?: ""
            val letter = q.letter?.let { " · $it" } ?: ""
            QuizRow("Score", "${Fmt.num(s)}$max$letter")
        }
        // A null attemptsAllowed means no limit. The taken count is shown either way.
        q.attemptsAllowed?.let { allowed -> QuizRow("Attempts", "${q.attemptsTaken} of $allowed") }
            ?: QuizRow("Attempts", "${q.attemptsTaken}, no limit")
        q.timeLimitMin?.let { QuizRow("Time limit", "${Fmt.num(it)} min") }
        // Opens and Closes rows are skipped whenever Fmt.date yields null.
        Fmt.date(q.opensAt)?.let { QuizRow("Opens", Fmt.dayTime(it)) }
        Fmt.date(q.closesAt)?.let { QuizRow("Closes", Fmt.dayTime(it)) }
        // A null overdue counts as not overdue.
        if (q.overdue == true) {
            Text("Overdue", style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = C.late)
        }
    }
    if (q.attempts.isNotEmpty()) {
        Divider()
        q.attempts.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (t.finished) Icons.Outlined.CheckCircle else Icons.Outlined.Schedule,
                    null, modifier = Modifier.size(18.dp),
                    tint = if (t.finished) C.good else C.late,
                )
                Spacer(Modifier.width(8.dp))
                Text("Attempt ${t.n}", modifier = Modifier.weight(1f),
                    style = Theme.subhead.copy(fontWeight = FontWeight.Medium), color = C.text)
                // Missing date or minutes are dropped rather than left blank. An unfinished
                // attempt always ends with "in progress".
                val bits = buildList {
                    Fmt.date(t.at)?.let { add(Fmt.dayTime(it)) }
                    t.minutes?.let { add("${Fmt.num(it)} min") }
                    if (!t.finished) add("in progress")
                }
                Text(bits.joinToString(" · "), style = Theme.footnote, color = C.secondary)
            }
        }
        // The hint is shown once, and only if at least one attempt can be viewed.
        if (q.attempts.any { it.canView }) {
            Text(
                "Your answers are on Schoology: tap Review on Schoology, then View on the attempt.",
                style = Theme.footnote, color = C.secondary,
            )
        }
    }
}
