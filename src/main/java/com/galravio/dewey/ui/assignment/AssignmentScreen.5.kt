package com.galravio.dewey.ui.assignment

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galravio.dewey.engine.QuizInfo
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

@Composable
private fun QuizRow(label: String, value: String) {
    Row {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = C.secondary,
            style = Theme.subhead,
        )
        Text(value, color = C.text, style = Theme.subhead)
    }
}

/**
 * A null quiz or any other state gets the take label.
 */
private fun quizAction(q: QuizInfo?): String = when {
    q?.state == "in_progress" -> "Resume on Schoology"
    // Review only when some attempt is viewable; an empty attempt list gives the open label.
    q?.state == "submitted" -> if (q.attempts.any { it.canView }) "Review on Schoology" else "Open on Schoology"
    else -> "Take on Schoology"
}
