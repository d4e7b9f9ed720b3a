package com.galravio.dewey.ui.assignment

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.QuizStatus
import com.galravio.dewey.engine.SubmissionStatus
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import java.time.format.DateTimeFormatter
import java.util.Date

/** First instructions link whose host isn't Schoology, Google or YouTube (e.g. a lab site). */
fun labLink(a: Assignment): String? {
  val md = a.instructionsMd ?: return null
  for (m in Regex("""\]\((https?://[^)\s]+)\)""").findAll(md)) {
    val u = m.groupValues[1]
    val h = Uri.parse(u).host ?: continue
    // Suffix match, so subdomains of the three hosts are excluded too. Links whose host can't be
    // parsed are skipped, not returned.
    if (!h.endsWith("schoology.com") &&
      !h.endsWith("google.com") && !h.endsWith("youtube.com")
    ) return u
  }
  return null
}

@Composable
fun AssignmentScreen(id: String) {
  val model = model
  val nav = nav
  val context = LocalContext.current
  var a by remember { mutableStateOf<Assignment?>(null) }
  var status by remember { mutableStateOf<SubmissionStatus?>(null) }
  var checkedAt by remember { mutableStateOf<Date?>(null) }
  var error by remember { mutableStateOf<EngineError?>(null) }

  suspend fun load() {
    model.schoologyApi
      .assignmentDetail(id, model.dropboxTabId(id, model.item(id)?.sectionId))
      .onSuccess {
        a = it.assignment
        // A response without a status keeps the one already shown, so a reload never blanks it.
        status = it.submissionStatus ?: status
        checkedAt = it.submissionCheckedAt ?: checkedAt
      }
      .onFailure { e -> error = e as? EngineError ?: EngineError.Network(e.message ?: "") }
  }

  val it = model.item(id)
  val pageUrl = "https://fuhsd.schoology.com/assignment/$id"
  // Grade lookup needs both the item and its section id; without either there is no grade line.
  val gradeItem = if (it == null) {
    null
  } else {
    it.sectionId?.let { sec ->
      model.grades[sec]?.items?.firstOrNull { it.id == id }
    }
  }

  LaunchedEffect(id) {
    load()
  }

  // On each model revision, mirror the item's stored submission status into `status`.
  val revision = model.revision.intValue
  // Reruns whenever the model revision changes. It leaves `status` as loaded when the item or its
  // stored state is missing.
  LaunchedEffect(revision) {
    val item = it ?: return@LaunchedEffect
    val state = item.statusState ?: return@LaunchedEffect
    status = SubmissionStatus(state, item.statusLate)
    checkedAt = item.statusCheckedAt?.let(::Date) ?: checkedAt
  }

  val kind = a?.let { assignment ->
    when {
      // Quiz is checked first, so a quiz wins over any submission state. The item flag catches
      // quizzes whose detail type isn't "quiz".
      assignment.type == "quiz" || it?.isQuiz == true -> Kind.Quiz
      assignment.type == "external_tool" -> Kind.Google
      else -> when (status?.state ?: assignment.submission?.state) {
        "not_submitted" -> Kind.Dropbox(hasFiles = false)
        "submitted" -> Kind.Dropbox(hasFiles = true)
        "no_dropbox" -> Kind.Outside(labLink(assignment))
        else -> Kind.Unknown
      }
    }
  }

  // A label and click-action pair, or null for no bottom bar. The remembered lambdas keep the same
  // identity across recompositions while their keys are unchanged.
  val main =
    when (kind) {
      is Kind.Dropbox ->
        "Submit on Schoology" to remember(
          nav,
          pageUrl,
          id,
        ) {
          {
            nav.openDropbox(pageUrl, id)
          }
        }
      // No button without an off-Schoology link.
      is Kind.Outside -> kind.url?.let { u ->
        val host = Uri.parse(u).host
          ?: "lab site"
        "Turn in on $host" to
          remember(nav, u) {
            {
              nav.openUrl(u)
            }
          }
      }
      // The button still shows while the quiz is unloaded, labelled "Loading quiz…".
      Kind.Quiz -> quizAction(a?.quiz) to
        remember(nav, it, id) {
          { olddQuiz(nav, it, id) }
        }
      Kind.Google ->
        "Open in Schoology" to remember(
          nav,
          pageUrl,
          id,
        ) {
          {
            nav.openOutside(pageUrl, id)
          }
        }
      else -> null
    }

  DetailScaffold(
    "",
    actions = {
      IconButton(onClick = { nav.openSheet(SheetTarget(pageUrl, id)) }) {
        Icon(Icons.Outlined.MoreVert, contentDescription = "More")
      }
    },
    bottomBar = {
      if (main != null) {
        WideButton(
          main.first,
          primary = true,
          modifier = Modifier
            .background(C.background)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
          onClick = main.second,
        )
      }
    },
  ) { pad ->
    ScrollPage(pad, onRefresh = { load() }, spacing = 16.dp) {
      val assignment = a
      when {
        error != null -> ErrorState(error!!, onRetry = {
          error = null
          if (assignment == null) error = EngineError.Schema("retry")
        })
        assignment == null -> SkeletonRows()
        else -> {
          Text(
            assignment.title,
            style = MaterialTheme.typography.headlineMedium,
          )

          Text(
            buildList {
              it?.courseName?.let(::add)
              assignment.postedAt?.format(
                DateTimeFormatter.ofPattern("MMM d"),
              )?.let { d -> add("Posted $d") }
              // Outside with no link reads "Info only", matching the missing button.
              kind?.let { k ->
                add(
                  when (k) {
                    is Kind.Dropbox ->
                      if (k.hasFiles) {
                        "Files attached · Submitted"
                      } else {
                        "No submission · On Schoology"
                      }
                    is Kind.Outside ->
                      k.url?.let { u ->
                        "No submission · Outside Schoology"
                      } ?: "Info only"
                    Kind.Quiz -> "Quiz · Schoology"
                    Kind.Google -> "Google Doc · Schoology"
                    Kind.Unknown -> "Schoology"
                  },
                )
              }
            }
              .joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = C.tertiary,
          )
          assignment.dueAt?.let { d ->
            d.format(
              DateTimeFormatter.ofPattern(
                "EEEE, MMM d · h:mm a",
              ),
            ).let { f ->
              Text(
                "Due $f",
                style =
                  MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                  ),
                color = C.text,
              )
            }
          }
          gradeItem?.let { g ->
            if (g.score == null && g.maxScore == null) return@let
            val score = g.score
            val max = g.maxScore
            // Whole scores drop decimals: 9.0 of 10.0 shows "Grade: 9/10". A fractional score
            // prints both raw, as "Grade: 9.5/10.0".
            if (score != null && max != null) {
              Text(
                if (score % 1.0 == 0.0) {
                  "Grade: ${score.toInt()}/${max.toInt()}"
                } else {
                  "Grade: $score/$max"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = C.tertiary,
              )
            } else {
              Text(
                text =
                  "Score unavailable (see Schoology); max points " +
                    "${max!!.toInt()}",
                style = MaterialTheme.typography.bodySmall,
                color = C.late,
              )
            }
          }
          // Fractional points are truncated by toInt, so 7.5 shows as "Worth 7 points".
          assignment.pointsPossible?.let { pts ->
            Text(
              text = "Worth ${pts.toInt()} points",
              style = MaterialTheme.typography.bodySmall,
              color = C.late,
            )
          }
          StatusLine(
            Icons.Outlined.Info,
            status?.state?.let { s -> "$s · Schoology" } ?: "Status: not checked yet",
          )
          assignment.instructionsMd?.let {
            Text(
              text = it,
              style = MaterialTheme.typography.bodyMedium,
              color = C.text.copy(alpha = 0.85f),
            )
          }
        }
      }
    }
  }

}

@Composable
private fun StatusLine(
  icon: ImageVector,
  text: String,
  color: Color = C.tertiary,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(
      icon,
      contentDescription = null,
      tint = color,
    )
    Text(
      text = text,
      style = MaterialTheme.typography.labelSmall,
      color = color,
    )
  }
}

/**
 * Button label for the quiz's current state. Null means quiz detail hasn't arrived yet.
 */
private fun quizAction(status: QuizStatus?): String =
  when (status) {
    is QuizStatus.InProgress ->
      "Continue Quiz"
    is QuizStatus.Submitted -> "Review Attempt"
    is QuizStatus.Available -> "Take Quiz"
    null -> "Loading quiz…"
  }
