/*
 * Shows one graded item of a course and a what-if preview sheet for it. GradeDetailScreen finds
 * the item in model.grades, loading the section's grades if needed. It then fetches the item's
 * rubric, its assignment and, for submitted dropbox work, the file's comments through
 * model.engine.callRaw, and stores each in remembered state that the feedback, score and rubric
 * cards read. WhatIfSheet reads the same cached grades. The score box, percentage chips and slider
 * in WhatIfCardContent all go through whatIfSheetRecompute, which summarizes the course with the
 * trial score and publishes only the latest result.
 */
package com.galravio.dewey.ui.grades

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.DropboxInfo
import com.galravio.dewey.engine.EngineError
import com.galravio.dewey.engine.EngineJson
import com.galravio.dewey.engine.PlanResult
import com.galravio.dewey.engine.Rubric
import com.galravio.dewey.engine.jsonArgs
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.LabeledCard
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SectionLabel
import com.galravio.dewey.ui.WideButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.theme.Theme
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable

@Composable
fun GradeDetailScreen(sectionId: String, itemId: String) {
    val model = model
    val nav = nav
    val ctx = LocalContext.current

    // Each holds a result from the effect below, and null means not loaded yet (for rubricError,
    // no failure). rubric and rubricError together decide which of RubricCard's three layouts is
    // drawn.
    val rubric = remember { mutableStateOf<Rubric?>(null) }
    val rubricError = remember { mutableStateOf<EngineError?>(null) }
    val dropbox = remember { mutableStateOf<DropboxInfo?>(null) }
    val assignment = remember { mutableStateOf<Assignment?>(null) }

    // Load the course's grades when this item isn't cached yet.
    LaunchedEffect(itemId) {
        // The != true test also covers a missing section or a null item list, so an absent grades
        // entry triggers a load as well.
        if (model.grades[sectionId]?.items?.any { it.id == itemId } != true) {
            model.loadGrades(sectionId)
        }
        // Runs before the lookup below, so the item is marked seen even when it still can't be
        // found after loading.
        model.markGradesSeen(listOf(itemId))
        // Looked up again after the possible load. If the item is still absent, the effect stops
        // here and no rubric, assignment or dropbox request is made.
        val item = model.grades[sectionId]?.items?.firstOrNull { it.id == itemId } ?: return@LaunchedEffect

        // A failed rubric fetch is shown in its card and doesn't stop the
        // assignment/dropbox part below.
        val rubricInfo = item.rubric
        // A rubric request needs both ids. With either one null the fetch is skipped, which
        // matches the condition that decides whether RubricCard is shown at all.
        if (rubricInfo?.rubricId != null && rubricInfo.enrollmentId != null) {
            try {
                val raw = model.engine.callRaw(
                    "rubric",
                    jsonArgs(
                        mapOf(
                            "rubricId" to rubricInfo.rubricId,
                            "enrollmentId" to rubricInfo.enrollmentId,
                            "itemId" to itemId,
                        ),
                    ),
                )
                // Any decode exception is rethrown as EngineError.Parse carrying the original
                // message. The nullable serializer lets a null payload set rubric to null.
                rubric.value = try {
                    EngineJson.json.decodeFromJsonElement(
                        Rubric.serializer().nullable,
                        EngineJson.camel(raw),
                    )
                } catch (e: Exception) {
                    throw EngineError.Parse("decode rubric: ${e.message}")
                }
            } catch (e: EngineError) {
                // The error is kept so RubricCard shows its text instead of the loading bar, and
                // the assignment fetch below still runs.
                rubricError.value = e
            }
        }

        // A failure in the call or the decode becomes null through runCatching and ends the
        // effect, leaving assignment and dropbox null.
        val fetchedAssignment = runCatching {
            val raw = model.engine.callRaw("assignment", jsonArgs(mapOf("id" to itemId)))
            EngineJson.json.decodeFromJsonElement(Assignment.serializer(), EngineJson.camel(raw))
        }.getOrNull() ?: return@LaunchedEffect
        assignment.value = fetchedAssignment
        // The dropbox is fetched only for a submitted file with a URL. That is the same state in
        // which the feedback card shows Loading file while dropbox is null.
        if (fetchedAssignment.dropboxUrl == null || fetchedAssignment.submission?.state != "submitted") {
            return@LaunchedEffect
        }
        // A failed dropbox call or decode leaves dropbox null.
        dropbox.value = runCatching {
            val raw = model.engine.callRaw("dropbox", jsonArgs(mapOf("url" to fetchedAssignment.dropboxUrl)))
            EngineJson.json.decodeFromJsonElement(DropboxInfo.serializer(), EngineJson.camel(raw))
        }.getOrNull()
    }

    // Read from model.grades on each composition rather than from the effect's local copy.
    val item = model.grades[sectionId]?.items?.firstOrNull { it.id == itemId }

    DetailScaffold(item?.title ?: "Graded work") { pad ->
        ScrollPage(pad) {
            // The early return skips every card, including the What if button.
            if (item == null) {
                Card {
                    Text(
                        "Couldn't find this item. Pull to refresh from the Grades tab.",
                        style = Theme.subhead,
                        color = c.secondary,
                    )
                }
                return@ScrollPage
            }

            // FEEDBACK
            val dropboxInfo = dropbox.value
            val asgn = assignment.value
            // The == true form treats a null hasFeedback as false. The card also needs a loaded
            // assignment that has a dropbox URL.
            if (item.hasFeedback == true && asgn?.dropboxUrl != null) {
                LabeledCard("FEEDBACK") {
                    // Any other state, including a null submission, shows an indeterminate bar.
                    when (asgn.submission?.state) {
                        "not_submitted" -> Text(
                            "No file to show. Schoology only keeps feedback for submitted files.",
                            style = Theme.subhead,
                            color = c.secondary,
                        )
                        "submitted" -> Column {
                            if (dropboxInfo == null) {
                                Text("Loading file...", style = Theme.subhead, color = c.secondary)
                            } else {
                                // The teacher's comments on the file; the student's own revision
                                // notes are left out.
                                val notes = dropboxInfo.teacherComments
                                for (n in notes) {
                                    Text(n.text, style = Theme.subhead, color = c.text)
                                    n.author?.let { Text(it, style = Theme.footnote, color = c.secondary) }
                                }
                                if (notes.isEmpty()) Text("No comments on this file.", style = Theme.subhead, color = c.secondary)
                            }
                        }
                        else -> LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = c.tertiary,
                            trackColor = c.divider,
                        )
                    }
                }
            }

            // SCORE
            ScoreCard(item)

            // RUBRIC
            if (item.rubric?.rubricId != null && item.rubric?.enrollmentId != null)
                // Receives the current rubric and error values, so the card keeps its loading bar
                // until one of them is set.
                RubricCard(rubric.value, rubricError.value)

            // ACTIONS
            WideButton(
                title = "What if",
                icon = Icons.Filled.Calculate,
                onClick = { nav.whatIf = itemId to sectionId },
            )
        }
    }
}

/**
 * Draws the category, the score with an optional percentage, the item's effect on the course grade
 * and its due time. Each optional line appears only when its value is present.
 */
@Composable
private fun ScoreCard(item: CourseGrade.Item) {
    Card(padding = 16.dp) {
        SectionLabel(item.category.uppercase(Locale.ROOT))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(scoreText(item), style = Theme.largeTitle, color = c.text)
            item.pct?.let { pct ->
                Spacer(Modifier.width(10.dp))
                Text(
                    Fmt.pct(pct),
                    style = Theme.body,
                    color = c.secondary,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
        }
        // Impacts under 0.005 in absolute value count as no change and use the secondary color.
        // For example, 0.004 reads Didn't move, while -0.3 reads as a move in the late color.
        item.impact?.let { impact ->
            val line = if (abs(impact) < 0.005) "Didn't move your course grade"
                       else "Moved your course grade ${Fmt.signed(impact)}"
            Text(
                line,
                style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                color = when {
                    abs(impact) < 0.005 -> c.secondary
                    impact < 0 -> c.late
                    else -> c.good
                },
            )
        }
        // The due line appears only when Fmt.wallDate returns a value for item.due.
        Fmt.wallDate(item.due)?.let { due ->
            Text(
                "Due ${Fmt.dayTime(due)}",
                style = Theme.footnote,
                color = c.secondary,
            )
        }
    }
}

/**
 * Chooses one of three layouts: the full rubric once loaded, the error text if the fetch failed,
 * and otherwise a loading bar. A loaded rubric wins even when an error is also set.
 */
@Composable
private fun RubricCard(rubric: Rubric?, error: EngineError?) {
    if (rubric != null) {
        // Header row with the total, then one padded block per criterion
        // separated by dividers.
        Card {
            Row(
                Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty title falls back to Rubric. The weight lets the title take the
                // remaining width, which keeps the total at the end of the row.
                Text(
                    rubric.title.ifEmpty { "Rubric" },
                    style = Theme.headline,
                    color = c.text,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "${Fmt.num(rubric.earned)} / ${Fmt.num(rubric.total)}",
                    style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                    color = c.text,
                )
            }
            // A divider comes before each criterion, so the first one is also separated from the
            // header row.
            rubric.criteria.forEach { criterion ->
                Divider()
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            criterion.title,
                            style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                            color = c.text,
                            modifier = Modifier.weight(1f),
                        )
                        // The good color needs a non-null earned score equal to max. A null earned
                        // never matches, even when max is null too.
                        Text(
                            "${Fmt.num(criterion.earned)} / ${Fmt.num(criterion.max)}",
                            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                            color = if (criterion.earned != null && criterion.earned == criterion.max) c.good else c.text,
                        )
                    }
                    // Null and empty levels are both skipped, while a comment is skipped only when
                    // it is empty.
                    criterion.level?.takeIf { it.isNotEmpty() }?.let { level ->
                        Text(level, style = Theme.footnote, color = c.secondary)
                    }
                    if (criterion.comment.length > 0) {
                        Text(criterion.comment, style = Theme.footnote, color = c.accent)
                    }
                }
            }
        }
    } else if (error != null) {
        LabeledCard("RUBRIC") {
            Text(error.text, style = Theme.subhead, color = c.secondary)
        }
    } else {
        LabeledCard("RUBRIC") {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = c.tertiary,
                trackColor = c.divider,
            )
        }
    }
}

/** Preview of what one score on this item would do to the course grade.
 *  For an item that isn't graded yet, also shows the score it takes to
 *  stay at the cutoff. */
@Composable
fun WhatIfSheet(itemId: String, sectionId: String?, onClose: () -> Unit) {
    // sectionId may be null. In that case there is no item, and the content only asks to load
    // grades.
    val model = model
    val scope = rememberCoroutineScope()
    val items = if (sectionId != null) model.grades[sectionId]?.items else null
    val item = items?.firstOrNull { it.id == itemId }
    // The 93.0 fallback applies only with a null sectionId, and then both the plan request and the
    // content that mentions the cutoff are skipped.
    val cutoff = if (sectionId != null) model.cutoff(sectionId) else 93.0

    // score, result and gen are shared with WhatIfCardContent and whatIfSheetRecompute. score
    // holds the raw typed text, result holds the latest summarized grade, and gen counts recompute
    // requests so that stale answers can be dropped.
    val score = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<CourseGrade?>(null) }
    val needForA = remember { mutableStateOf<PlanResult?>(null) }
    val gen = remember { mutableIntStateOf(0) }

    // Graded items and items without possible points get no plan request, so the plan card never
    // appears for them.
    LaunchedEffect(itemId) {
        // For an item that hasn't been graded yet, ask what it takes to stay
        // at the cutoff.
        if (item != null && item.earned == null && sectionId != null) {
            item.possible?.let { possible ->
                needForA.value = model.plan(sectionId, item.category, possible, cutoff)
            }
        }
    }

    // usePlatformDefaultWidth false makes the dialog full width. decorFitsSystemWindows false is
    // why the column applies status bar, navigation bar and keyboard padding itself.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back closes the sheet through the same onClose used by Done and by outside dismissal.
        BackHandler(onBack = onClose)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(c.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "What if",
                    style = Theme.headline,
                    color = c.text,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                )
                TextButton(onClick = onClose) { Text("Done") }
            }
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                val poss = item?.possible
                // Rejecting a zero or negative possible keeps the later divisions by poss defined
                // and the slider's range from being empty or reversed.
                if (item == null || sectionId == null || poss == null || poss <= 0) {
                    Text(
                        "Load this class's grades first.",
                        style = Theme.subhead,
                        color = c.secondary,
                    )
                } else {
                    // current is the unchanged course grade for the NOW column. e is the parsed
                    // trial score, which is null while the box is empty or not a number.
                    val current = model.grades[sectionId]
                    val e = score.value.toDoubleOrNull()

                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.title, style = Theme.headline, color = c.text)
                        val text = if (item.earned != null)
                            "Real score ${scoreText(item)}${item.pct?.let { " · ${Fmt.pct(it, 0)}" } ?: ""}"
                        else "Not graded yet"
                        Text(text, style = Theme.footnote, color = c.secondary)
                    }

                    Card(padding = 16.dp) {
                        SectionLabel("A SCORE ON THIS ITEM")
                        WhatIfCardContent(item, e, poss, score, result, gen, model, sectionId, scope, itemId)
                    }

                    Card(padding = 16.dp) {
                        SectionLabel("IMPACT")
                        val g = result.value
                        // A cleared score or a missing summary shows the prompt. A summary without
                        // a percentage means no weighted category counts yet.
                        if (g == null || e == null) {
                            Text(
                                "Enter a score",
                                style = Theme.headline,
                                color = c.text,
                            )
                        } else if (g.pct == null) {
                            Text(
                                "No course grade yet without a weighted category",
                                style = Theme.subhead,
                                color = c.secondary,
                            )
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                GradeColumn(
                                    label = "NOW",
                                    letter = current?.letter,
                                    pct = current?.pct,
                                    color = c.secondary,
                                    delta = null,
                                    modifier = Modifier.weight(1f),
                                )
                                // delta is the trial percent minus the current one. For example,
                                // 91.2 with the score against 89.7 now gives 1.5. It is null when
                                // there is no current percent.
                                GradeColumn(
                                    label = "WITH SCORE",
                                    letter = g.letter,
                                    pct = g.pct,
                                    color = c.tertiary,
                                    delta = if (current?.pct != null) g.pct - current.pct else null,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }

                    if (item.earned == null) {
                        // What it takes to stay at the cutoff, on this item alone.
                        val plan = needForA.value
                        if (plan != null) {
                            // Only any, out and need produce a sentence. Any other status yields
                            // an empty string, and the check below then hides the card.
                            val say = when (plan.status) {
                                "any" -> "Any score here keeps you at ${Fmt.num(cutoff)}% or above."
                                "out" -> "Even ${Fmt.num(poss)} / ${Fmt.num(poss)} leaves you under ${Fmt.num(cutoff)}%."
                                "need" -> {
                                    // The needed points are rounded up to whole points and capped
                                    // at poss. For example, need 17.2 of 20 shows 18 / 20 (90%),
                                    // and need 23.4 of 20 shows 20 / 20. A null need counts as 0.
                                    val need = min(ceil(plan.need ?: 0.0), poss)
                                    "You need ${Fmt.num(need)} / ${Fmt.num(poss)} (${Fmt.pct(need / poss * 100, 0)}) to stay at ${Fmt.num(cutoff)}%."
                                }
                                else -> ""
                            }
                            if (say.isNotEmpty()) {
                                Card(padding = 16.dp) { Text(say, style = Theme.subhead, color = c.text) }
                            }
                        }
                    }

                    Text("Only a preview. Nothing changes on Schoology.", style = Theme.footnote, color = c.tertiary)
                }
            }
        }
    }
}

/**
 * A missing letter shows a dash, and a missing percent dims the letter. The delta appears only at
 * 0.005 or more in absolute value, in the late color when negative and the good color otherwise.
 */
@Composable
private fun GradeColumn(
    label: String,
    letter: String?,
    pct: Double?,
    color: Color,
    delta: Double?,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, style = Theme.caption.copy(fontWeight = FontWeight.Bold), color = color)
        Text(letter ?: "—", style = Theme.display, color = if (pct == null) c.tertiary else c.text)
        Row(verticalAlignment = Alignment.Top) {
            Text(Fmt.pct(pct, 2), style = Theme.subhead, color = c.secondary)
            if (delta != null && abs(delta) >= 0.005) {
                Spacer(Modifier.width(6.dp))
                Text(
                    Fmt.signed(delta),
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    color = if (delta < 0) c.late else c.good,
                )
            }
        }
    }
}

/** Takes the score typed in the What-if sheet and previews the course grade with it. */
private fun whatIfSheetRecompute(
    sectionId: String, model: AppModel, item: CourseGrade.Item, scope: CoroutineScope, score: MutableState<String>,
    result: MutableState<CourseGrade?>, gen: MutableIntState, itemId: String, s: String,
) {
    // The text is stored before any parsing, so the box shows exactly what was typed even when it
    // isn't a number.
    score.value = s
    // Without possible points nothing else happens, and result keeps its previous value.
    val poss = item.possible ?: return
    val ev = s.toDoubleOrNull()
    // A null gradeRows, like unparseable text, clears the preview, and the impact card then shows
    // Enter a score.
    val rows = model.gradeRows(sectionId)
    if (ev == null || rows == null) {
        result.value = null
        return
    }
    // Each call takes a new generation number, and only the coroutine whose number is still
    // current may write result. For example, typing 1 then 18 starts runs 1 and 2. If run 1
    // finishes last, 1 != 2 and its answer is dropped.
    val my = ++gen.intValue
    scope.launch {
        val r = runCatching {
            // The override changes this item's earned and possible for this summary only. Any
            // failure in summarize yields null, which the impact card shows as Enter a score.
            model.summarize(rows, mapOf(itemId to mapOf("earned" to ev, "possible" to poss)))
        }.getOrNull()
        if (my == gen.intValue) result.value = r
    }
}

/**
 * Inner content of the what-if card on the assignment sheet: a score entry with the resulting
 * percentage, quick-pick percentage chips, and a slider that snaps to half points.
 */
@Composable
internal fun WhatIfCardContent(
    item: CourseGrade.Item,
    typed: Double?,
    possible: Double,
    score: MutableState<String>,
    result: MutableState<CourseGrade?>,
    gen: MutableIntState,
    model: AppModel,
    sectionId: String,
    scope: CoroutineScope,
    itemId: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The placeholder shows the real earned score once the item is graded. Each edit sends the
        // raw text to whatIfSheetRecompute.
        ScoreBox(
            value = score.value,
            placeholder = item.earned?.let { Fmt.num(it) } ?: "score",
            changed = typed != null, width = 110,
            onChange = { text -> whatIfSheetRecompute(sectionId, model, item, scope, score, result, gen, itemId, text) },
        )
        Text("  / ${Fmt.num(possible)}", color = c.secondary,
            style = Theme.title.copy(fontWeight = FontWeight.Normal), modifier = Modifier.weight(1f))
        // Shown only for a parsed score. For example, 17 typed against 20 possible shows 85%.
        if (typed != null) Text(Fmt.pct(typed / possible * 100, 0), color = c.accent, style = Theme.title)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (pct in listOf(100.0, 90.0, 80.0, 70.0, 60.0)) {
            // Score for this percentage, rounded to two decimals.
            val value = (possible * pct / 100 * 100).roundToLong() / 100.0
            // This is exact equality, so a chip is highlighted only when the parsed typed score
            // equals its rounded value.
            val isSel = typed == value
            Box(
                Modifier.weight(1f).heightIn(min = 32.dp).clip(CircleShape)
                    .background(if (isSel) c.accent else c.accentSoft)
                    .clickable { whatIfSheetRecompute(sectionId, model, item, scope, score, result, gen, itemId, Fmt.num(value)) },
                contentAlignment = Alignment.Center,
            ) {
                Text("${pct.toInt()}%", color = if (isSel) c.onAccent else c.accent,
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }
    // The slider starts from the typed score, else the real earned one, else 0. It is capped at
    // possible so that a typed score above the maximum stays inside valueRange.
    val v = min(typed ?: item.earned ?: 0.0, possible).toFloat()
    // Dragging snaps to half points by doubling, rounding and halving: 7.3 becomes 14.6, then 15,
    // then 7.5. The result is sent as text, so it also replaces the box contents.
    Slider(
        value = v,
        onValueChange = { newValue ->
            whatIfSheetRecompute(sectionId, model, item, scope, score, result, gen, itemId,
                Fmt.num((2 * newValue).roundToInt() / 2.0))
        },
        valueRange = 0f..possible.toFloat(),
        colors = SliderDefaults.colors(thumbColor = c.accent, activeTrackColor = c.accent),
    )
}
