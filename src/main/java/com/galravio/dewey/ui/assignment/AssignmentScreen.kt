/*
 * Renders the detail page for one Schoology assignment and keeps the app's stored to-do item in
 * step with what the engine reports about it. AssignmentScreen owns four state holders
 * (assignment, submission status, check time, error). It fills them through loadAssignment on
 * entry and on pull-to-refresh, and also copies the stored item's status into them whenever the
 * model revision changes. From the loaded assignment and that status it derives a Kind, which
 * chooses the bottom button's label and action, the turn-in place, the status lines and the stamp
 * on SubmissionCard. AssignmentScreenScrollContent shows the header, then the cards once the
 * assignment is loaded, an error view if loading failed first, or skeleton rows until then.
 * ProgressCard and TypeSwitch look the item up again by id and write the user's choices back
 * through model methods.
 */
package com.galravio.dewey.ui.assignment

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.HighlightOff
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galravio.dewey.AppModel
import com.galravio.dewey.R
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.QuizInfo
import com.galravio.dewey.engine.SubmissionStatus
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.neoplan.NeoPlanClient
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.ItemType
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.LabeledCard
import com.galravio.dewey.ui.MarkdownText
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SectionLabel
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.TypeTag
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.classes.AttachmentRow
import com.galravio.dewey.ui.classes.OpenTarget
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.todo.ProgressChips
import com.galravio.dewey.web.WebConfig
import com.galravio.dewey.widget.WidgetBridge
import com.galravio.dewey.widget.WidgetBridge.Window
import java.util.Date
import kotlinx.serialization.json.JsonElement

/** First instructions link whose host isn't Schoology, Google or YouTube (e.g. a lab site). */
fun labLink(a: Assignment): String? {
  // Returns null when there are no instructions. Only markdown links of the form ](http...) are
  // scanned, in document order, so a bare URL in the text is never picked.
  val md = a.instructionsMd ?: return null
  // Group 1 is the URL text between the parentheses, stopping at the first closing parenthesis or
  // whitespace.
  for (m in Regex("""\]\((https?://[^)\s]+)\)""").findAll(md)) {
    val u = m.groupValues[1]
    // A link that Uri.parse finds no host for is skipped, and the search goes on with the next
    // one.
    val h = Uri.parse(u).host ?: continue
    // This is a suffix match, so every subdomain of the three hosts is passed over as well.
    if (!h.endsWith("schoology.com") &&
      !h.endsWith("google.com") && !h.endsWith("youtube.com")
    ) return u
  }
  // Reached when every link points at one of the excluded hosts.
  return null
}

/**
 * Detail page for the item with this Schoology id. The state holders are created here and handed
 * to both loadAssignment and the scroll content, so the loader writes exactly the values the page
 * reads. The a, status and checkedAt delegates read and write the same holders.
 */
@Composable
fun AssignmentScreen(id: String) {
  val model = model
  val nav = nav
  val context = LocalContext.current
  val aState = remember { mutableStateOf<Assignment?>(null) }
  val statusState = remember { mutableStateOf<SubmissionStatus?>(null) }
  val checkedAtState = remember { mutableStateOf<Date?>(null) }
  val errorState = remember { mutableStateOf<EngineError?>(null) }
  val a by aState
  var status by statusState
  var checkedAt by checkedAtState

  // A local wrapper, so the first-load effect and pull-to-refresh run the same loader against the
  // same holders.
  suspend fun load() = loadAssignment(model, id, aState, errorState, statusState, checkedAtState)

  // The stored to-do item, or null when the model has none for this id. It is re-read on every
  // recomposition, so model changes are picked up.
  val it = model.item(id)
  // Used by the More menu, the Dropbox and Google buttons, and the error view.
  val pageUrl = "https://fuhsd.schoology.com/assignment/$id"
  // The gradebook entry whose id matches this assignment in the item's section. It is null when
  // there is no item, no section, or no grades loaded for that section yet.
  val gradeItem = if (it == null) {
    null
  } else {
    it.sectionId?.let { sec ->
      model.grades[sec]?.items?.firstOrNull { it.id == id }
    }
  }

  // Keyed on id, so it runs once when the page opens and again only if the same screen is reused
  // for another id.
  LaunchedEffect(id) {
    load()
  }

  // On each model revision, mirror the item's stored submission status into `status`.
  val revision = model.revision.intValue
  // Keyed on revision, so any model change re-runs it, including the save done by loadAssignment
  // or a quiz noted by the model.
  LaunchedEffect(revision) {
    // Nothing is written when there is no item or no stored status. The values set by
    // loadAssignment then stand.
    val item = it ?: return@LaunchedEffect
    val state = item.statusState ?: return@LaunchedEffect
    status = SubmissionStatus(state, item.statusLate)
    // statusCheckedAt holds epoch milliseconds (loadAssignment sets it from
    // System.currentTimeMillis). When it is absent, the previous check time is kept.
    checkedAt = item.statusCheckedAt?.let(::Date) ?: checkedAt
  }

  // kind stays null until the assignment loads. The branches are tested in order: quiz first, so a
  // quiz with a submission block still counts as Quiz; then external_tool; and only then the
  // status. For the status, the mirrored one wins over the assignment's own block. For example,
  // state "submitted" gives Dropbox(done = true), "no_dropbox" gives Outside carrying the lab
  // link, and any other value or null gives Unknown.
  val kind = a?.let { assignment ->
    when {
      // The stored item's quiz flag can mark a quiz even when the engine's type says otherwise.
      assignment.type == "quiz" || it?.isQuiz == true -> Kind.Quiz
      assignment.type == "external_tool" -> Kind.Google
      else -> when (status?.state ?: assignment.submission?.state) {
        "not_submitted" -> Kind.Dropbox(done = false)
        "submitted" -> Kind.Dropbox(done = true)
        "no_dropbox" -> Kind.Outside(labLink(assignment))
        else -> Kind.Unknown
      }
    }
  }

  // A pair of button label and click action, or null to leave the bottom bar empty. The actions
  // are remembered on their inputs, so the button keeps the same lambda across recompositions.
  val main =
    when (kind) {
      is Kind.Dropbox ->
        "Submit on Schoology" to remember(
          nav,
          pageUrl,
          id,
        ) {
          {
            openPageSheet(nav, pageUrl, id)
          }
        }
      // No button without an off-Schoology link.
      is Kind.Outside -> kind.url?.let { u ->
        val host = Uri.parse(u).host
          ?: "lab site"
        "Turn in on $host" to
          remember(nav, u) {
            {
              openUrlSheet(nav, u)
            }
          }
      }
      // The button shows the take label until the quiz detail says otherwise.
      Kind.Quiz -> quizAction(a?.quiz) to
        remember(nav, it, id) {
          { openItemSheet(nav, it, id) }
        }
      // Same page and id as the Dropbox case, but opened through openPageSheetExternal, which
      // passes true as the sheet target's third argument.
      Kind.Google ->
        "Open in Schoology" to remember(
          nav,
          pageUrl,
          id,
        ) {
          {
            openPageSheetExternal(nav, pageUrl, id)
          }
        }
      else -> null
    }

  // The More button opens the page sheet the same way for every kind, even before anything has
  // loaded.
  DetailScaffold(
    "",
    actions = {
      IconButton(onClick = { nav.openSheet(SheetTarget(pageUrl, id)) }) {
        Icon(Icons.Outlined.MoreVert, contentDescription = "More")
      }
    },
    bottomBar = {
      if (main != null) {
        // The background comes before the inset and padding modifiers, so it fills behind the
        // navigation bar and around the button.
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
      // The scroll body is a class instance invoked with the page's ColumnScope. It gets the same
      // state holders, so it renders whatever loadAssignment last wrote.
      AssignmentScreenScrollContent(kind, it, gradeItem, nav, id, pageUrl, model, aState, statusState, checkedAtState, errorState)(this)
    }
  }
}

/**
 * A compact icon-and-label row in labelSmall type, with the icon and text sharing one tint
 * (tertiary by default).
 */
@Composable
private fun SmallStatusLine(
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

/** Loads one assignment and mirrors its live status onto the stored item. */
suspend fun loadAssignment(
    model: AppModel,
    id: String,
    assignment: MutableState<Assignment?>,
    error: MutableState<EngineError?>,
    status: MutableState<SubmissionStatus?>,
    checkedAt: MutableState<Date?>,
) {
    // Every failure, engine or otherwise, ends up in error. The assignment holder keeps its
    // previous value, so a failed refresh still shows the last loaded assignment.
    try {
        // Calls the engine's "assignment" method with the id and gets back raw JSON.
        val raw: JsonElement = model.engine.callRaw("assignment", jsonArgs(mapOf("id" to id)))
        val got = try {
            // The raw JSON goes through EngineJson.camel before decoding. A decode failure is
            // rethrown as EngineError.Parse with the cause's message, so the EngineError catch
            // below records it.
            EngineJson.json.decodeFromJsonElement(Assignment.serializer(), EngineJson.camel(raw))
        } catch (e: Exception) {
            throw EngineError.Parse("decode assignment: ${e.message}")
        }
        // The error is cleared only after a successful decode.
        assignment.value = got
        error.value = null

        // Persist the values that drive the board cards: the external-link flag, the lab link and the
        // live status. statusCheckedAt is bumped whenever a status or quiz came back; the model is only
        // saved when one of the stored values actually moved.
        val item = model.item(id)
        // Without a stored item nothing is persisted, but the on-screen status and check time are
        // still set below.
        if (item != null) {
            val external = got.type == "external_tool"
            val lab = labLink(got)
            // Both values are assigned whether or not they differ. changed only records whether
            // either one moved.
            var changed = item.external != external || item.labUrl != lab
            item.external = external
            item.labUrl = lab
            // Only mirror a usable status, never null: keeping the last-known status when the
            // submission block is missing.
            got.submission?.let { submission ->
                if (submission.state != item.statusState || submission.late != item.statusLate) {
                    item.statusState = submission.state
                    item.statusLate = submission.late
                    changed = true
                }
            }
            // Fold a quiz result into the item's status.
            got.quiz?.let { quiz ->
                val before = item.statusState
                // noteQuiz may rewrite statusState. Comparing it with the earlier value decides
                // whether a save is needed.
                model.noteQuiz(item, quiz)
                if (item.statusState != before) changed = true
            }
            if (got.submission != null || got.quiz != null) item.statusCheckedAt = System.currentTimeMillis()
            if (changed) model.save()
        }
        // Set to the fetched submission even when that is null. checkedAt becomes the current time
        // on every successful load.
        status.value = got.submission
        checkedAt.value = Date()
    } catch (e: EngineError) {
        error.value = e
    } catch (e: Exception) {
        // Any other exception is wrapped as EngineError.Js, using its message or, if there is
        // none, its toString.
        error.value = EngineError.Js(e.message ?: e.toString())
    }
    // Refresh the grades of the item's section.
    model.item(id)?.sectionId?.let { model.loadGrades(it) }
}

/**
 * Sheet for the assignment page, tagged with the item id.
 */
private fun openPageSheet(nav: Nav, pageUrl: String, id: String) {
    nav.openSheet(SheetTarget(pageUrl, id))
}

/**
 * Sheet for an arbitrary URL, with no item id attached.
 */
private fun openUrlSheet(nav: Nav, u: String) {
    nav.openSheet(SheetTarget(u))
}

/** Opens the item's page, falling back to its assignment path. */
private fun openItemSheet(nav: Nav, item: ItemState?, id: String) {
    // The stored item's URL, or the id-based path, is made absolute by WebConfig.abs before
    // opening.
    nav.openSheet(SheetTarget(WebConfig.abs(item?.url ?: "/assignment/$id"), id))
}

/**
 * Like openPageSheet, but passes true as the sheet target's third argument.
 */
private fun openPageSheetExternal(nav: Nav, pageUrl: String, id: String) {
    nav.openSheet(SheetTarget(pageUrl, id, true))
}

/**
 * Icon (20dp) and semibold body text in one colour, with a 6dp gap; the colour defaults to the
 * text colour.
 */
@Composable
private fun StatusLine(icon: ImageVector, text: String, color: Color = C.text) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, style = Theme.body.copy(fontWeight = FontWeight.SemiBold), color = color)
    }
}

/**
 * The due-date and hand-in card. Its stamp, status lines and overdue image all follow from kind
 * and the stored item.
 */
@Composable
private fun SubmissionCard(
    kind: Kind,
    a: Assignment,
    status: SubmissionStatus?,
    checkedAt: Date?,
    item: ItemState?,
) {
    val vm = model
    vm.revision.intValue // read so the card recomposes when the store changes
    // The assignment's own due date, parsed by Fmt.date, wins. The stored item's due date is the
    // fallback.
    val due = Fmt.date(a.due) ?: item?.due

    val stamp = stamp(kind, a, item, due)
    // At a font scale of 1.6 or more, the stamp sits inside the card untilted, the TURN IN header
    // is dropped, and the place text loses its fixed width. At 1.5 the tilted corner stamp is
    // used.
    val big = LocalDensity.current.fontScale >= 1.6f
    // Class colour for the band across the card's top, if the item has a section.
    val spine = item?.sectionId?.let { classColor(it) }
    val inkRule = C.text
    val lineColor = C.divider

    // The 36dp top padding leaves room for the tilted stamp, which is pulled 36dp upward below.
    // The large layout needs no room for it.
    Box(Modifier.fillMaxWidth().padding(top = if (big) 0.dp else 36.dp), contentAlignment = Alignment.TopStart) {
        Card(radius = 16.dp) {
            // At large font scales the stamp leads the card instead of sitting on its corner.
            if (big && stamp != null) {
                DueStamp(stamp, tilt = false)
                Spacer(Modifier.height(Theme.Space.m))
            }

            // Ruled label row: DATE DUE | TURN IN
            Row(
                Modifier.fillMaxWidth().drawBehind {
                    // drawBehind comes before padding, so the drawing area includes the 6dp bottom
                    // padding and the rule lies under it.
                    drawLine(inkRule, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.5.dp.toPx())
                }.padding(bottom = 6.dp),
            ) {
                Text(
                    "DATE DUE",
                    Modifier.weight(1f),
                    style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
                    color = C.text,
                )
                if (!big) {
                    // This 120dp width matches the place text in the row below, so header and
                    // value line up in one column.
                    Text(
                        "TURN IN",
                        Modifier.width(120.dp),
                        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
                        color = C.text,
                    )
                }
            }
            // Due value | hand-in place, merged into one fact for accessibility.
            Row(
                Modifier.fillMaxWidth().drawBehind {
                    drawLine(lineColor, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
                }.padding(vertical = 10.dp).semantics(mergeDescendants = true) {},
            ) {
                Text(Fmt.due(due), Modifier.weight(1f),
                    style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                // A fixed 120dp width in the normal layout, to line up under TURN IN; in the large
                // layout the text takes its natural width.
                Text(place(kind), Modifier.then(if (big) Modifier else Modifier.width(120.dp)),
                    style = Theme.subhead, color = C.secondary)
            }

            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    when (kind) {
                        is Kind.Dropbox -> {
                            // Pairs the label with its colour: green when submitted, the late
                            // colour when not.
                            val reads = when {
                                kind.done -> "Submitted on Schoology" to C.good
                                else -> "Not submitted on Schoology" to C.late
                            }
                            StatusLine(
                                if (kind.done) Icons.Outlined.CheckCircle else Icons.Outlined.HighlightOff,
                                reads.first,
                                reads.second,
                            )
                            // Late flag from the submission status.
                            if (kind.done && status?.late == true) {
                                Text("Late", style = Theme.footnote, color = C.late)
                            }
                            // The time since the last status check appears only for dropbox
                            // assignments.
                            checkedAt?.let {
                                Text("Checked ${Fmt.ago(it)}", style = Theme.footnote, color = C.secondary)
                            }
                        }

                        is Kind.Outside -> {
                            StatusLine(Icons.Outlined.OpenInNew, "Handed in outside Schoology")
                            Text(
                                kind.url?.let {
                                    val host = Uri.parse(it).host
                                    "This class takes it on its own site ($host). " +
                                        "Schoology can't see it."
                                } ?: "No Schoology dropbox. " +
                                    "Hand it in the way your teacher asked, then mark it turned in.",
                                style = Theme.footnote, color = C.secondary,
                            )
                        }

                        // With quiz details, QuizFacts shows state, score and attempts. Without
                        // them there is only a generic line.
                        Kind.Quiz -> a.quiz?.let { q ->
                            QuizFacts(q)
                        } ?: run {
                            StatusLine(Icons.Outlined.Assignment, "Test / quiz on Schoology")
                            Text(
                                "It only opens when you tap Take on Schoology.",
                                style = Theme.footnote, color = C.secondary,
                            )
                        }

                        Kind.Google -> {
                            StatusLine(Icons.Outlined.Description, "Google Assignment")
                            Text(
                                "Turned in inside Schoology's Google frame. " +
                                    "Schoology never tells the app whether you did, so check it there.",
                                style = Theme.footnote, color = C.secondary,
                            )
                        }

                        // Shown while the status state is missing or not one of the recognised
                        // values.
                        Kind.Unknown -> StatusLine(
                            Icons.Outlined.HourglassEmpty, "Checking Schoology…", C.secondary,
                        )
                    }
                }
                // The overdue image depends only on the model's overdue check for the item, not on
                // the kind.
                if (item != null && vm.isOverdue(item)) Image(
                    painterResource(R.drawable.dewey_uh_oh), null, Modifier.size(44.dp),
                )
            }
        }

        // Class-colour band across the card's top edge, clipped to its corners.
        spine?.let {
            // Placed after the Card in the same Box, so it draws over the card's top edge. This
            // corner shape rounds only the two top corners.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(Theme.Radius.card, Theme.Radius.card))
                    .background(it),
            )
        }

        // Otherwise the stamp sits tilted over the card's top-right corner.
        if (!big && stamp != null) {
            // TopEnd alignment plus a -36dp vertical offset lifts the stamp into the space
            // reserved by the Box's top padding.
            DueStamp(stamp, tilt = true, modifier = Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = (-36).dp))
        }
    }
}

/**
 * Only "in_progress" and "submitted" get their own lines. Any other state, null included, is shown
 * as not started.
 */
@Composable
private fun QuizFacts(q: QuizInfo) {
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
        q.score?.let { s ->
            val max = q.maxPoints?.let { " / ${Fmt.num(it)}" } ?: ""
            val letter = q.letter?.let { " · $it" } ?: ""
            QuizRow("Score", "${Fmt.num(s)}$max$letter")
        }
        // A null attemptsAllowed means no limit, which is shown next to the count taken.
        q.attemptsAllowed?.let { allowed -> QuizRow("Attempts", "${q.attemptsTaken} of $allowed") }
            ?: QuizRow("Attempts", "${q.attemptsTaken}, no limit")
        q.timeLimitMin?.let { QuizRow("Time limit", "${Fmt.num(it)} min") }
        // The open and close rows appear only when Fmt.date can parse the value.
        Fmt.date(q.opensAt)?.let { QuizRow("Opens", Fmt.dayTime(it)) }
        Fmt.date(q.closesAt)?.let { QuizRow("Closes", Fmt.dayTime(it)) }
        if (q.overdue == true) {
            Text("Overdue", style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = C.late)
        }
    }
    // One row per attempt, under a divider. A finished attempt gets a green check; an unfinished
    // one gets a clock in the late colour.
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
                // Missing parts are left out. An unfinished attempt with no time or duration shows
                // just "in progress".
                val bits = buildList {
                    Fmt.date(t.at)?.let { add(Fmt.dayTime(it)) }
                    t.minutes?.let { add("${Fmt.num(it)} min") }
                    if (!t.finished) add("in progress")
                }
                Text(bits.joinToString(" · "), style = Theme.footnote, color = C.secondary)
            }
        }
        // Shown when any attempt is viewable, which is the same case where quizAction labels the
        // button Review.
        if (q.attempts.any { it.canView }) {
            Text(
                "Your answers are on Schoology: tap Review on Schoology, then View on the attempt.",
                style = Theme.footnote, color = C.secondary,
            )
        }
    }
}

/**
 * The label takes the leftover width, so values line up on the right.
 */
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
 * With no quiz details the button reads Take. A submitted quiz reads Review only if some attempt
 * is viewable, and Open otherwise.
 */
private fun quizAction(q: QuizInfo?): String = when {
    q?.state == "in_progress" -> "Resume on Schoology"
    q?.state == "submitted" -> if (q.attempts.any { it.canView }) "Review on Schoology" else "Open on Schoology"
    else -> "Take on Schoology"
}

/**
 * Instructions that are empty or only whitespace count as empty. With no attachments either,
 * nothing is drawn.
 */
@Composable
internal fun Instructions(a: Assignment) {
    val nav = nav; val ctx = LocalContext.current
    val md = a.instructionsMd.orEmpty().trim()
    if (md.isEmpty() && a.attachments.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(top = Theme.Space.s),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Instructions", style = Theme.headline, color = C.text,
            modifier = Modifier.semantics { heading() })
        // Links inside the markdown open through nav.openLink with the current context.
        if (md.isNotEmpty()) MarkdownText(md) { u -> nav.openLink(ctx, u) }
        // File/link cards: files open in the viewer, web targets as links.
        for (at in a.attachments) AttachmentRow(at.title, at.url) { t ->
            when (t) { is OpenTarget.FileOpen -> nav.file = t.f
                is OpenTarget.Web -> nav.openLink(ctx, t.url) } }
    }
}

/* Segmented picker for the item's type; labelled for NeoPlan when it is connected. */
@Composable
internal fun TypeSwitch(id: String) {
    // Nothing is drawn when the model has no item for this id.
    val model = model; val it = model.item(id) ?: return
    // The card label switches when NeoPlanClient reports a connection.
    LabeledCard(if (NeoPlanClient.connected) "IN NEO-PLAN AS" else "TYPE") {
        SingleChoiceSegmentedButtonRow(
            Modifier.fillMaxWidth(),
        ) {
            // One button per ItemType entry, in declaration order. itemShape(i, size) rounds only
            // the outer ends of the row.
            val kinds = ItemType.entries
            kinds.forEachIndexed { i, k ->
                SegmentedButton(
                    selected = it.type == k,
                    onClick = { model.setType(it, k) },
                    shape = SegmentedButtonDefaults.itemShape(i, kinds.size),
                ) { Text(k.label) }
            }
        }
    }
}

/**
 * The marker-card face: two lines, an overline above a big verdict, read aloud as
 * the stamp's spoken sentence.
 */
@Composable
private fun DueStamp(s: Stamp, tilt: Boolean, modifier: Modifier = Modifier) {
    // The modifier order matters. Rotation comes first, so the whole stamp tilts. Clipping and the
    // opaque card background hide what lies beneath, and the second background adds an 8% tint.
    // clearAndSetSemantics replaces the two texts with the single spoken sentence.
    val shape = RoundedCornerShape(Theme.Radius.tag)
    Column(
        modifier = modifier
            // Tilt is decorative.
            .rotate(if (tilt) -7f else 0f)
            // Opaque, then a quiet wash over it.
            .clip(shape)
            .background(C.card)
            .background(s.color.copy(alpha = .08f))
            .border(2.5.dp, s.color, shape) // border before padding = the stroke never squeezes the text.
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clearAndSetSemantics { contentDescription = s.spoken },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each of the two lines is held to one line; the top carries the small overline and the
        // second the verdict.
        Text(
            s.top,
            color = s.color,
            maxLines = 1,
            style = Theme.caption.copy(fontWeight = FontWeight.Black, letterSpacing = 1.4.sp),
        )
        Text(
            s.main,
            color = s.color,
            maxLines = 1,
            style = Theme.title.copy(fontWeight = FontWeight.Black, letterSpacing = 0.4.sp),
        )
    }
}

/**
 * The status stamp for an assignment. Null when there is nothing to say: not submitted,
 * not marked turned in, and no due date.
 */
@Composable
private fun stamp(kind: Kind, a: Assignment, item: ItemState?, due: Date?): Stamp? {
    // Precedence: a Schoology submission comes first, then the user's own turned-in mark, then the
    // due date. With none of these the result is null.
    val appModel = model
    val submitted =
        kind is Kind.Dropbox && kind.done || kind == Kind.Quiz && a.quiz?.state == "submitted"
    if (submitted) return Stamp("SCHOOLOGY", "SUBMITTED", C.good, "Submitted on Schoology")
    if (item?.turnedIn == true) return Stamp("MARKED", "TURNED IN", C.good, "Marked turned in")
    if (due == null) return null
    // True only for a stored item the model says shouldn't show as late. Without an item it is
    // false.
    val unbreakable = item?.run { !appModel.showsLate(this) } ?: false
    // A null result means the item isn't late, so it falls through to the plain DUE stamp.
    val days = TodoLogic.daysLate(due)
    return if (unbreakable || days == null) {
        Stamp("DUE", Fmt.short(due).uppercase(), C.accent, "Due ${Fmt.header(due)}")
    } else {
        // For example, 0 gives LATE, 1 gives 1 DAY LATE, and 3 gives 3 DAYS LATE, spoken as "Due
        // …, 3 days late". The top line then carries the short due date.
        val main = when (days) {
            0 -> "LATE"
            1 -> "1 DAY LATE"
            else -> "$days DAYS LATE"
        }
        Stamp("DUE ${Fmt.short(due).uppercase()}", main, C.late, "Due ${Fmt.header(due)}, ${main.lowercase()}")
    }
}

private fun place(k: Kind): String = when (k) {
    is Kind.Dropbox -> "Dropbox"
    Kind.Quiz -> "On Schoology"
    Kind.Google -> "Google"
    // The host alone.
    is Kind.Outside -> k.url?.let { Uri.parse(it).host?.removePrefix("www.") } ?: "Outside Schoology"
    Kind.Unknown -> "Checking…"
}

// The progress card: the item's status, the countdown notification switch
// and any countdown error.
@Composable
fun ProgressCard(id: String) {
    // Nothing is drawn when the model has no item for this id.
    val model = model
    val item = model.item(id) ?: return
    // Seeded from WidgetBridge when the card enters composition. After that, only the switch
    // changes it.
    var counting by remember { mutableStateOf(WidgetBridge.isCounting(id)) }
    var countdownError by remember { mutableStateOf<String?>(null) }
    LabeledCard("YOUR STATUS") {
        // The pick handler is remembered on model and item, so the chips get a stable callback.
        ProgressChips(
            current = model.progress(item),
            isExam = item.isExam,
            onPick = remember(model, item) { { p: AppModel.Progress -> model.setProgress(item, p) } },
        )
        Spacer(Modifier.size(8.dp))
        // Explains who can see the chosen status.
        Text(
            if (item.submitted) "Schoology also shows it submitted."
            else "Only you see this. Turned in means you handed it in, on paper or another site.",
            color = C.secondary,
            style = Theme.footnote,
        )

        // The countdown row shows while counting, or while there is a
        // countdown window and the item isn't finished.
        val window = WidgetBridge.countdownWindow(item.due)
        // For example, not counting, a window that only opens later, and an unfinished item: the
        // row shows with the switch disabled and the opening time. With no window and no countdown
        // running, the row is hidden.
        if (counting || (window != Window.None && !model.isFinished(item))) {
            Spacer(Modifier.size(8.dp))
            Divider()
            Row(
                Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Countdown notification",
                        color = C.text,
                        style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                    )
                    Text(
                        when {
                            window is Window.Opens && !counting ->
                                "Available from ${Fmt.dayTime(window.at)}, " +
                                    "12 hours before it's due."
                            else -> "Shows the time left in your notifications. " +
                                "Ends when you mark it done."
                        },
                        color = C.secondary,
                        style = Theme.footnote,
                    )
                }
                // Turning it on asks WidgetBridge to start and clears any earlier error first.
                // Turning it off flips the local state before stopping the notification.
                Switch(
                    checked = counting,
                    onCheckedChange = remember(model, id, item) {
                        { on: Boolean ->
                            countdownError = null
                            if (on) {
                                // startCountdown returns an error message or null. The switch
                                // stays on only for null, and the message is shown under the row.
                                val err = WidgetBridge.startCountdown(model, item)
                                counting = err == null
                                countdownError = err
                            } else {
                                counting = false
                                WidgetBridge.stopCountdown(model.context, id)
                            }
                        }
                    },
                    // Can always be turned off; can be turned on while the window is open.
                    enabled = counting || window == Window.Open,
                    colors = SwitchDefaults.colors(checkedTrackColor = C.accent),
                )
            }
            // Shows why the countdown couldn't start.
            countdownError?.let {
                Text(it, color = C.late, style = Theme.footnote)
            }
        }
    }
}

/**
 * Holds everything the scrolling body needs, including the same state holders AssignmentScreen
 * created. invoke is composable, so an instance can be called like a composable with the page's
 * ColumnScope.
 */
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
         * The header column comes first, then the state-dependent cards, then a fixed 60dp space
         * at the end.
         */
        operator fun invoke(scope: ColumnScope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The class header shows only when the item's section is a known course.
                val section = model.course(state?.sectionId)
                if (section != null) {
                    // Parts are the abbreviated short title, a period label of at most three
                    // characters, the gradebook period and the grade category. Null or empty parts
                    // are dropped, and the rest are joined with a middle dot and uppercased; for
                    // example "Bio", "3" and "Labs" become BIO · 3 · LABS.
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
                    // The type tag needs a stored item.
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
                    // Points possible come from the gradebook entry and show only once grades are
                    // loaded.
                    gradeItem?.possible?.let {
                        Text(
                            "${Fmt.num(it)} points",
                            style = Theme.footnote,
                            color = C.secondary
                        )
                    }
                }
            }

            // A loaded assignment takes precedence over an error, so a refresh that fails after a
            // success keeps showing the cards.
            val assignment = assignmentState.value
            if (assignment != null && kind != null) {
                SubmissionCard(kind, assignment, statusState.value, checkedAtState.value, state)
                // ProgressCard and TypeSwitch receive the item's schoologyId and look the item up
                // again themselves.
                state?.let { ProgressCard(it.schoologyId) }
                gradeItem?.let { GradeCard(it, state?.sectionId ?: "") }
                Instructions(assignment)
                if (state != null) {
                    TypeSwitch(state.schoologyId)
                }
                // What-if entry, offered only for an ungraded item worth points.
                if (gradeItem != null && gradeItem.earned == null && gradeItem.possible != null) {
                    // Tapping sets nav.whatIf to this id and section. Because the border and click
                    // come before the padding, the 14dp padding lies inside both the ring and the
                    // touch area, which is at least 48dp tall.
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
                                    { nav.whatIf = id to state?.sectionId }
                                })
                            .padding(14.dp)
                    )
                }
            } else if (errorState.value != null) {
                // The error view gets the page URL and a callback that opens any URL as a sheet
                // tagged with this id.
                ErrorState(
                    errorState.value!!, pageUrl, null,
                    remember(nav, id) {
                        { u: String -> nav.openSheet(SheetTarget(u, id)) }
                    })
                // On a 403, offer to remove the item from the list.
                if (errorState.value == EngineError.Http(403) && state != null && !state.dismissed) {
                    // Dismisses the item in the model, then leaves the screen. The button
                    // disappears once the item is dismissed.
                    WideButton(
                        "Remove from my list",
                        Icons.Outlined.Delete, false, C.late,
                        onClick = remember(model, state, nav) {
                            {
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

/** The item's grade from its class gradebook; a tap opens its grade detail. */
@Composable
private fun GradeCard(g: CourseGrade.Item, sectionId: String) {
    val nav = nav
    val score = g.earned
    val max = g.possible
    // Without the points possible there is no grade line.
    if (max == null) return
    // A tap anywhere on the card opens the grade detail for this section and gradebook entry.
    Card(Modifier.clickable { nav.push(Route.GradeDetail(sectionId, g.id)) }, padding = Theme.Space.l, gap = Theme.Space.s) {
        SectionLabel("GRADE")
        if (score != null) {
            // Whole scores print as integers, so 9.0 of 10.0 reads Grade: 9/10. A fractional score
            // keeps the doubles, so 9.5 of 10.0 reads Grade: 9.5/10.0.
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
            // Reached when points possible are known but no earned score has come back.
            Text(
                text =
                    "Score unavailable (see Schoology); max points " +
                        "${max.toInt()}",
                style = MaterialTheme.typography.bodySmall,
                color = C.late,
            )
        }
    }
}
