/*
 * Shows one section's grades, with a what-if simulator and a planner for an upcoming test.
 * CourseGradesScreen(sectionId) owns the scenario state: typed scores, typed totals, dropped item
 * ids, made-up Extra rows, the preview grade and a generation counter. It passes that state by
 * reference through CourseGradesContent to CategoryContent, whose row handlers edit it and then
 * call recompute. recompute turns the state into plain maps, asks AppModel.summarize for a
 * simulated CourseGrade in a coroutine, and keeps the result only if no newer recompute has
 * started since. Category expansion is stored in Prefs as newline-joined titles, and leaving the
 * composition clears the scenario through CourseGradesDisposable.
 */
package com.galravio.dewey.ui.grades

import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.Engine
import com.galravio.dewey.engine.PlanResult
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.CountBadge
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.EmptyState
import com.galravio.dewey.ui.ErrorState
import com.galravio.dewey.ui.Nav
import com.galravio.dewey.ui.NewTag
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.SkeletonRows
import com.galravio.dewey.ui.impactColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C as c
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.tour.Coach
import com.galravio.dewey.ui.tour.coachTarget
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable for a section's grade page. Every scenario holder is created here with
 * remember, so it survives recomposition but is lost when the screen leaves the composition. The
 * same objects are handed to the children, which change them directly. The title button turns
 * simulation on and off, and the scroll page's refresh action reloads the section's grades.
 */
@Composable
fun CourseGradesScreen(sectionId: String) {
    val m = model
    val nav = nav
    val scope = rememberCoroutineScope()
    // course can be null, in which case the title falls back to "Grades" and the summary shows an
    // empty title.
    val course = m.course(sectionId)

    // ── What-if state ("what would I need on the remaining work?") ──
    // Simulates the course with the user's hypothetical earned/out-of values.
    // All in-memory: nothing here is saved.
    val whatIfOnState = remember { mutableStateOf(false) }
    // Both the delegate and the raw state are kept. The delegate is for reads and writes here, and
    // the state object goes to the children so they read and flip the same value.
    var whatIfOn by whatIfOnState
    // Per-item hypothetical "earned", kept as the raw typed string.
    val whatIf = remember { mutableStateMapOf<String, String>() }
    // Per-item hypothetical "out of"; empty means "use the real out-of".
    val outOf = remember { mutableStateMapOf<String, String>() }
    // Item ids the student has dropped from the simulated grade.
    val dropped = remember { mutableStateListOf<String>() }
    // Hypothetical fixed bonuses the student has said they'll earn.
    val extras = remember { mutableStateListOf<Extra>() }
    // The last simulated grade.
    val previewState = remember { mutableStateOf<CourseGrade?>(null) }
    // The state object itself is passed down so recompute can write the simulated grade into it
    // from its coroutine.
    var preview by previewState
    // Generation counter handed to the grade list.
    val gen = remember { mutableIntStateOf(0) }
    // Grades that were new on this visit.
    val newIds = remember { mutableStateListOf<String>() }
    // Which categories are expanded, remembered in Prefs per section.
    val expandedKey = "expandedCategories-$sectionId"
    // Reading the revision makes this re-read the prefs when they change.
    Prefs.revision.intValue
    // Example: a stored value of "Homework\nTests" gives {Homework, Tests}. A missing pref becomes
    // "", which splits into one empty entry that the filter removes, so the set is empty and every
    // category starts collapsed.
    val expanded = Prefs.string(expandedKey).orEmpty().split("\n").filter { it.isNotEmpty() }.toSet()

    // real stays null until the model holds grades for this section, and the body then falls
    // through to the error or loading branch.
    val real = m.grades[sectionId]
    // While simulating, show the preview if there is one.
    val shown = (if (whatIfOn) preview else null) ?: real
    // cutoff is the percentage line used by the history chart, the green colouring of what-if rows
    // and the planner's target.
    val cutoff = m.cutoff(sectionId)

    // The "out of" an item counts with: its own one if any, otherwise a positive typed one.
    fun possibleOf(item: CourseGrade.Item): Double? =
        possibleOf(outOf, item)

    // Empties all scenario holders at once and nulls the preview. It is used by the title button
    // when simulation is turned off and by WhatIfBar's reset button.
    fun clearWhatIf() {
        whatIf.clear(); outOf.clear(); dropped.clear(); extras.clear(); preview = null
    }

    // Counts only edits that can affect the preview. Example: two typed scores where one item has
    // no total and no positive typed out-of, one dropped item, and one extra whose earned is still
    // empty give 1 + 1 + 0 = 2.
    val changes = (real?.items ?: emptyList()).count {
        whatIf[it.id]?.toDoubleOrNull() != null && possibleOf(it) != null
    } + dropped.size + extras.count { it.earned.toDoubleOrNull() != null }

    // Fetch grades when landing on the screen, then remember which are new and mark them seen.
    LaunchedEffect(sectionId) {
        // Runs again when sectionId changes. Ids are copied into newIds before markGradesSeen, so
        // the badges and tags on this visit keep showing them after the model has marked them
        // seen.
        m.loadGrades(sectionId)
        // If no grades were stored, the list is empty and nothing is marked.
        val fresh = m.grades[sectionId]?.items?.map { it.id }.orEmpty().filter(m::isNewGrade)
        newIds.addAll(fresh); m.markGradesSeen(fresh)
    }
    // Leaving the page clears the scenario (it's a per-visit experiment).
    DisposableEffect(Unit) { CourseGradesDisposable(whatIf, outOf, dropped, extras, previewState) }
    // A scenario change in practice mode nudges the coach.
    LaunchedEffect(changes) { if (m.practice && changes > 0) Coach.note("whatif") }

    // The arguments are the title, the simulation toggle, a bar shown only in simulation, and the
    // body. The body's lambda receives the padding value that it forwards to ScrollPage.
    DetailScaffold(
        course?.shortTitle ?: "Grades",
        {
            // Turning simulation off drops the scenario.
            TextButton(onClick = {
                whatIfOn = !whatIfOn
                if (!whatIfOn) clearWhatIf()
            }) { Text(if (whatIfOn) "Done" else "What if") }
        },
        {
            if (whatIfOn) {
                // The coach target wraps the whole bar so the tour can point at it.
                Box(Modifier.coachTarget("grades.whatifbar")) {
                    // Preview only once something has changed
                    WhatIfBar(real, if (changes > 0) preview else null, changes, ::clearWhatIf)
                }
            }
        },
    ) { pv ->
        ScrollPage(pv, { m.loadGrades(sectionId) }) {
            // The raw state holders are passed instead of their values, so edits made in the body
            // land in the same remembered state that this screen reads for changes and shown.
            CourseGradesContent(
                sectionId = sectionId,
                real = real,
                cutoff = cutoff,
                changeCount = changes,
                shown = shown,
                expanded = expanded,
                model = m,
                gradesUrl = "${Engine.ORIGIN}/course/$sectionId/student_grades",
                scope = scope,
                nav = nav,
                whatIfOnState = whatIfOnState,
                previewState = previewState,
                expandedKey = expandedKey,
                whatIf = whatIf,
                outOf = outOf,
                dropped = dropped,
                newIds = newIds,
                extras = extras,
                genState = gen,
            )
        }
    }
}

/**
 * Lays out the body: the summary or the bar-driven view, the history chart, one card per category,
 * the planner, and the empty, error or loading states. Category cards come from shown, which is
 * the preview when one exists, while item rows always come from real. Simulated categories
 * therefore list the real items under matching titles.
 */
@Composable
internal fun ColumnScope.CourseGradesContent(
    sectionId: String,
    real: CourseGrade?,
    cutoff: Double,
    changeCount: Int,
    shown: CourseGrade?,
    expanded: Set<String>,
    model: AppModel,
    gradesUrl: String,
    scope: CoroutineScope,
    nav: Nav,
    whatIfOnState: MutableState<Boolean>,
    previewState: MutableState<CourseGrade?>,
    expandedKey: String,
    whatIf: SnapshotStateMap<String, String>,
    outOf: SnapshotStateMap<String, String>,
    dropped: SnapshotStateList<String>,
    newIds: SnapshotStateList<String>,
    extras: SnapshotStateList<Extra>,
    genState: MutableIntState,
) {
    // Writable here because the summary's button starts simulation.
    var whatIfOn by whatIfOnState
    val preview by previewState

    // The summary card is hidden in simulation, where WhatIfBar compares the real grade with the
    // preview.
    if (!whatIfOn) {
        Summary(
            sectionId = sectionId,
            real = real,
            startWhatIf = { whatIfOn = true },
        )
    }
    // Trend context; the projected point only appears once the what-if changes something.
    if (real != null) {
        // whatIfPct stays null unless simulation is on and at least one change counts, so an empty
        // scenario adds no projected point.
        GradeHistoryChart(
            history = real.history,
            cutoff = cutoff,
            whatIfPct = if (whatIfOn && changeCount > 0) preview?.pct else null,
        )
    }

    // shown falls back to real when there is no preview, so null here means no grades are stored
    // for the section yet.
    if (shown != null) {
        // Per-category expand/collapse isn't offered in what-if — read-only there.
        var allShut = false
        // The expand/collapse-all row needs at least two categories and is hidden in simulation,
        // where every card is forced open.
        if (shown.categories.size > 1 && !whatIfOn) {
            // Example: with categories A and B and expanded = {A}, allShut is false and the link
            // stores an empty set. With expanded = {}, the link reads "Expand all" and stores {A,
            // B}.
            allShut = shown.categories.none { it.title in expanded }
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Categories",
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    color = c.secondary,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = if (allShut) "Expand all" else "Collapse all",
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold),
                    color = c.accent,
                    modifier = Modifier
                        .clickable {
                            // Only Prefs is written here. expanded is re-read from Prefs in
                            // CourseGradesScreen, so the cards change on the next composition.
                            setExpanded(
                                expandedKey,
                                if (allShut) shown.categories.map { it.title }.toSet() else emptySet(),
                            )
                        }
                        .padding(4.dp),
                )
            }
        }

        for (cat in shown.categories) {
            // Items are matched to a category by title, so an item whose category text differs
            // from every category title appears in no card.
            val items = real?.items.orEmpty().filter { it.category == cat.title }
            // Simulation opens every card, because the typed-score rows have to be reachable.
            val isExpanded = cat.title in expanded || whatIfOn
            val realCat = real?.categories?.firstOrNull { it.title == cat.title }
            // A missing percentage counts as -1 on either side. Example: 87.500 against 87.504
            // differs by 0.004 and is not moved, while null against 0.0 differs by 1 and is moved.
            val moved = whatIfOn && changeCount > 0 &&
                abs((cat.pct ?: -1.0) - (realCat?.pct ?: -1.0)) >= 0.005
            // animateContentSize animates the card's height as rows appear or disappear on expand,
            // collapse or adding an extra.
            Card(modifier = Modifier.animateContentSize()) {
                CategoryContent(
                    cat, items, isExpanded, moved, realCat, expandedKey, expanded, cutoff, whatIf, outOf, dropped,
                    model, sectionId, real, scope, newIds, nav, extras, whatIfOnState, genState, previewState,
                )
            }
        }

        // =============== What-if ===============
        if (whatIfOn && shown.categories.isNotEmpty()) {
            // Planner gets real and sectionId, not the scenario, so its answer does not include
            // typed scores.
            Planner(sectionId = sectionId, real = real, cutoff = cutoff)
        }

        // The planner check above also needs categories, so an empty course shows only this empty
        // state.
        if (shown.categories.isEmpty()) {
            EmptyState(title = "No grades yet", icon = Icons.Outlined.GridOn)
        }
    } else {
        // Shown when loading stored an error for the section. Otherwise skeleton rows stand in
        // while loading.
        val error = model.gradeErrors[sectionId]
        if (error != null) {
            ErrorState(
                error = error,
                url = gradesUrl,
                onRetry = { scope.launch { model.loadGrades(sectionId, true) } },
                onOpen = { nav.openSheet(SheetTarget(it)) },
            )
        } else {
            // Neither grades nor an error are stored yet, so placeholder rows are shown.
            SkeletonRows()
        }
    }
}

// Card body for one grade category: header, items (or what-if rows) and what-if extras.
@Composable
private fun CategoryContent(
    cat: CourseGrade.Category,
    items: List<CourseGrade.Item>,
    open: Boolean,
    moved: Boolean,
    realCat: CourseGrade.Category?,
    expandedKey: String,
    expanded: Set<String>,
    cutoff: Double,
    whatIf: SnapshotStateMap<String, String>,
    outOf: SnapshotStateMap<String, String>,
    dropped: SnapshotStateList<String>,
    model: AppModel,
    sectionId: String,
    real: CourseGrade?,
    scope: CoroutineScope,
    newIds: SnapshotStateList<String>,
    nav: Nav,
    extras: SnapshotStateList<Extra>,
    whatIfOn: MutableState<Boolean>,
    gen: MutableIntState,
    preview: MutableState<CourseGrade?>
) {
    // count and newCount come from the real items in this category, so made-up extras are not
    // counted in the header.
    val count = items.size
    val newCount = items.count { it.id in newIds }
    // The lambda is rebuilt only when the key, the stored set or the category changes. Toggling B
    // with expanded = {A} stores {A, B}, and toggling A again stores {B}.
    val onToggle = remember(expandedKey, expanded, cat) {
      {
        setExpanded(expandedKey, if (cat.title in expanded) expanded - cat.title else expanded + cat.title)
      }
    }
    // The header gets the simulation flag so it can drop the chevron and turn off tapping while
    // every card is forced open.
    CategoryHeader(cat, count, newCount, open, whatIfOn.value, moved, realCat?.pct, onToggle)
    // open is always true in simulation, so this branch covers both the read-only and the editable
    // rows.
    if (open) {
      for (item in items) {
        Divider()
        if (whatIfOn.value) {
          // possible prefers the item's own total and otherwise uses a positive typed out-of. It
          // is null when neither exists.
          val possible = possibleOf(outOf, item)
          val whatIfStr = whatIf[item.id].orEmpty()
          val outOfStr = outOf[item.id].orEmpty()
          val isDropped = item.id in dropped
          // Each handler writes its edit first and then calls recompute, which reads the maps
          // right away, so the new value is part of the next preview. The remember keys leave out
          // the state holders because those are the same remembered objects for the whole visit.
          val onWhatIfChange = remember(item, model, sectionId, real, scope) {
            { v: String ->
              whatIf[item.id] = v; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          // An out-of edit also recomputes because possibleOf reads outOf. A score already typed
          // for an item without a declared total starts counting once a positive total is typed.
          val onOutOfChange = remember(item, model, sectionId, real, scope) {
            { v: String ->
              outOf[item.id] = v; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          // Dropping removes any typed score, so a dropped item is never also sent to summarize as
          // a simulated score. Un-dropping leaves the score empty.
          val onDroppedChange = remember(item, model, sectionId, real, scope) {
            { checked: Boolean ->
              if (checked) {
                dropped.add(item.id); whatIf.remove(item.id)
              } else dropped.remove(item.id)
              // Both branches change dropped, which recompute passes to summarize as its list of
              // ids.
              recompute(model, sectionId, real, whatIf, extras, dropped, scope, outOf, gen, preview)
            }
          }
          // Clear undoes both the drop and the typed score but keeps a typed out-of, so a later
          // score reuses it.
          val onRemove = remember(item, model, sectionId, real, scope) {
            {
              dropped.remove(item.id); whatIf.remove(item.id); recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          // WhatIfRow only reports edits through these callbacks, and all state changes happen in
          // the handlers above.
          WhatIfRow(
            item,
            possible,
            cutoff,
            whatIfStr,
            outOfStr,
            isDropped,
            onWhatIfChange,
            onOutOfChange,
            onDroppedChange,
            onRemove
          )
        } else {
          // Outside simulation, a row is tagged new if its id was captured on arrival.
          val catNew = item.id in newIds
          // Tapping a row opens the grade's detail route for this section and item.
          val onClick = remember(nav, sectionId, item) {
            { nav.push(Route.GradeDetail(sectionId, item.id)) }
          }
          ItemRow(item, catNew, onClick)
        }
      }
      // Made-up assignments and the add button exist only in simulation and only in open cards.
      if (whatIfOn.value) {
        // An extra stays under the category title it was created with.
        val catExtras = extras.filter { it.category == cat.title }
        for (x in catExtras) {
          Divider()
          // ExtraRow sends edited copies, so the copy replaces the entry at the index currently
          // holding the same id, then the preview is recomputed.
          val onChange = remember(x, model, sectionId, real, scope) {
            { n: Extra ->
              extras[extras.indexOfFirst { it.id == x.id }] = n; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          // Removal is by id, so it still removes the right entry after earlier entries have been
          // removed.
          val onRemove = remember(x, model, sectionId, real, scope) {
            {
              extras.removeAll { it.id == x.id }; recompute(
                model,
                sectionId,
                real,
                whatIf,
                extras,
                dropped,
                scope,
                outOf,
                gen,
                preview
              )
            }
          }
          // Each extra row edits its own Extra through these two callbacks.
          ExtraRow(x, onChange, onRemove)
        }
        Divider()
        // No recompute is needed here. A new Extra has an empty earned value, which recompute
        // skips and changes does not count, so the preview stays as it was until a score is typed.
        val onAdd = remember(cat) { { extras.add(Extra(category = cat.title)); Unit } }
        Row(
          Modifier.fillMaxWidth().clickable(onClick = onAdd).padding(14.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Icon(Icons.Outlined.AddCircle, null, Modifier.size(20.dp), tint = c.accent)
          Spacer(Modifier.width(8.dp))
          Text(
            "Add an assignment",
            color = c.accent,
            style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold)
          )
        }
      }
    }
}

// Grade summary card for one section.
@Composable
private fun Summary(sectionId: String, real: CourseGrade?, startWhatIf: () -> Unit) {
    val m = model
    val course = m.course(sectionId)
    val grade = real
    Card(gap = 16.dp) {
        val t = course?.shortTitle.orEmpty()
        val period = grade?.period ?: "Current period"
        // Example: periodLabel "P3" with no grade period gives "P3 · Current period". A null
        // periodLabel is dropped by listOfNotNull, and an empty one is removed by the filter.
        val meta = listOfNotNull(course?.periodLabel, period).filter { it.isNotEmpty() }.joinToString(" · ")
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(t, style = Theme.title, color = c.text)
                Text(meta, style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold), color = c.secondary)
                Row(verticalAlignment = Alignment.Bottom) {
                    // An em dash stands in while there is no grade or no letter.
                    Text(grade?.letter ?: "—", style = Theme.display, color = c.text)
                    Spacer(Modifier.width(8.dp))
                    // The percentage is shown to two decimals.
                    Text(Fmt.pct(grade?.pct, 2), style = Theme.title.copy(fontWeight = FontWeight.Medium),
                        color = c.text, modifier = Modifier.padding(bottom = 4.dp))
                }
                if (grade != null) {
                    // Any mode other than "weighted" is described as total points.
                    Text(if (grade.mode == "weighted") "Weighted by category" else "Total points",
                        style = Theme.footnote, color = c.tertiary)
                }
                // The what-if button is only offered once the grade has a percentage.
                if (grade?.pct != null) {
                    PillButton("Try what-if scores", onClick = startWhatIf,
                        modifier = Modifier.padding(top = 4.dp).coachTarget("grades.whatif"))
                }
            }
            // The age label appears only once the model has recorded when this section's grades
            // were fetched.
            m.gradesAsOf[sectionId]?.let {
                Text(Fmt.ago(it), style = Theme.caption, color = c.tertiary)
            }
        }
    }
}

// What-if bar: compares the real course grade with the previewed one and offers a reset
// once at least one score has been changed.
@Composable
private fun WhatIfBar(real: CourseGrade?, preview: CourseGrade?, changes: Int, reset: () -> Unit) {
    // r is the real percentage and p is the preview percentage. Either can be null.
    val r = real?.pct; val p = preview?.pct
    Column {
        Row(Modifier.fillMaxWidth().background(c.card).padding(16.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("WHAT-IF", color = c.accent, style = Theme.caption.copy(fontWeight = FontWeight.Bold))
                // Example: 1 gives "1 change · preview only" and 3 gives "3 changes · preview
                // only".
                Text(if (changes == 0) "Type a score on any row"
                else "$changes change${if (changes == 1) "" else "s"} \u00b7 preview only",
                    color = c.secondary, maxLines = 1, style = Theme.caption)
            }
            // The struck-out real value and the arrow appear only while there is a preview to
            // compare with.
            if (p != null) {
                Text("${real?.letter ?: ""} ${Fmt.pct(r)}", color = c.secondary, style = Theme.subhead)
                Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp).padding(horizontal = 2.dp), tint = c.tertiary)
            }
            Column(Modifier.padding(start = 6.dp), horizontalAlignment = Alignment.End) {
                // The right-hand value is the preview when there is one, and otherwise the real
                // letter and percentage.
                Text("${if (p == null) (real?.letter ?: "") else (preview?.letter ?: "")} ${Fmt.pct(p ?: r)}",
                    color = c.text, style = Theme.headline)
                if (p != null && r != null) {
                    // A preview counts as lower only when it falls more than 0.005 below the real
                    // value. Example: 90.000 against 89.996 is still coloured as good.
                    val late = p < r - 0.005
                    Text(Fmt.signed(p - r), color = if (late) c.late else c.good,
                        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold))
                }
            }
            // Reset is offered only after a counted change, and it runs clearWhatIf.
            if (changes > 0) {
                IconButton(onClick = reset) { Icon(Icons.Outlined.Undo, "Reset preview", tint = c.secondary) }
            }
        }
        Divider()
    }
}

// The expandable header row for one grade category,
// showing its title, item count, new-item badge, percentage and weight.

/** The expandable header row for a category. */
@Composable
private fun CategoryHeader(
    cat: CourseGrade.Category,
    count: Int,
    newCount: Int,
    open: Boolean,
    whatIfOn: Boolean,
    moved: Boolean,
    realPct: Double?,
    toggle: () -> Unit,
) {
    // The headroom text comes from the category's floor status.
    val floor = floorText(cat)
    // Open cards show only the headroom line. Closed ones prefix a count, such as "3 items · Any
    // score here keeps your A", or just "1 item" when the floor text is empty.
    val sub =
        if (open) {
            floor
        } else {
            "$count item${if (count == 1) "" else "s"}" +
                if (floor.isEmpty()) "" else " · $floor"
        }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !whatIfOn, onClick = toggle).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron turns 90 degrees when open and is left out in simulation.
        if (!whatIfOn) {
            Icon(
                Icons.Outlined.KeyboardArrowRight,
                contentDescription = if (open) "Expanded" else "Collapsed",
                tint = c.secondary,
                modifier = Modifier.size(20.dp).then(if (open) Modifier.rotate(90f) else Modifier),
            )
            Spacer(Modifier.width(4.dp))
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cat.title, color = c.text, style = Theme.headline)
                // The new-items badge appears only on collapsed cards, where the item tags are
                // hidden.
                if (newCount > 0 && !open) {
                    Spacer(Modifier.width(6.dp))
                    CountBadge("$newCount new")
                }
            }
            Text(
                sub,
                color = if (cat.floorStatus == "out") c.late else c.secondary,
                style = Theme.footnote,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When the simulated percentage moved, the real one is shown struck through before
                // it.
                if (moved) {
                    Text(
                        Fmt.pct(realPct),
                        color = c.tertiary,
                        style = Theme.caption.copy(textDecoration = TextDecoration.LineThrough),
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    Fmt.pct(cat.pct),
                    color = if (moved) c.accent else c.text,
                    style =
                        Theme.subhead.copy(
                            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                        ),
                )
            }
            // Weight appears only for categories that declare one, for example "25% of grade".
            cat.weight?.let { Text(Fmt.num(it) + "% of grade", color = c.tertiary, style = Theme.caption) }
        }
    }
}

/** Plain-language headroom line for a category. */
private fun floorText(c: CourseGrade.Category): String =
    when (c.floorStatus) {
        "out" -> "This category alone can't reach the A line"
        "any" -> "Any score here keeps your A"
        "need" -> "A holds down to ${Fmt.pct(c.floor)} here"
        else -> if (c.possible > 0) "" else "No grades yet"
    }

// A single grade item row: title, due date and markers on the left,
// score with optional percentage and impact on the right.
@Composable
private fun ItemRow(item: CourseGrade.Item, isNew: Boolean, open: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.title,
                    style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                    color = c.text,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                if (isNew) {
                    Spacer(Modifier.width(6.dp))
                    NewTag()
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The due date appears only when Fmt.wallDate can read it.
                Fmt.wallDate(item.due)?.let {
                    Text(Fmt.short(it), style = Theme.caption, color = c.tertiary)
                }
                if (item.comment.isNotEmpty()) {
                    Marker(Icons.Outlined.ChatBubbleOutline, "Comment")
                }
                if (item.rubric != null) {
                    Marker(Icons.Outlined.GridOn, "Rubric")
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Ungraded items get the tertiary colour.
            Text(
                scoreText(item),
                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                color = if (item.earned != null) c.text else c.tertiary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The item percentage is rounded to whole numbers, and impact is signed and
                // coloured by impactColor.
                item.pct?.let {
                    Text(Fmt.pct(it, 0), style = Theme.caption, color = c.secondary)
                }
                item.impact?.let {
                    Text(Fmt.signed(it), style = Theme.caption, color = impactColor(it))
                }
            }
        }
    }
}

// MARK: - Marker

@Composable
private fun Marker(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(icon, null, Modifier.size(12.dp), tint = c.accent)
        Spacer(Modifier.width(3.dp))
        Text(text, color = c.accent, style = Theme.caption)
    }
}

// MARK: - Score input

/**
 * Numeric input boxed like the stat tags: card surface + hairline border, thicker accent ring
 * when [changed]. Only digits and '.' are passed on to [onChange].
 */
@Composable
fun ScoreBox(
    value: String,
    placeholder: String,
    changed: Boolean,
    width: Int = 58,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    // The box's width is in dp and is set by the caller: 58 by default, 50 for totals, 70 in the
    // planner.
    val shape = RoundedCornerShape(Theme.Radius.tag)
    // A changed value gets a thicker accent border, 1.5 dp instead of 1 dp.
    Box(modifier = modifier
        .width(width.dp)
        .background(c.card, shape)
        .border(if (changed) 1.5.dp else 1.dp, if (changed) c.accent else c.border, shape)
        .padding(horizontal = 4.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder shown only when empty — BasicTextField has no placeholder param.
        // Centered + same body style as the text below so it sits inside the box.
        if (value.isEmpty()) {
            Text(placeholder, color = c.tertiary,
                style = Theme.body.copy(textAlign = TextAlign.Center))
        }
        // The filter strips every other character before onChange. Example: "12a.5" becomes
        // "12.5". "1.2.3" passes the filter but doesn't parse as a number, so callers treat it as
        // no score.
        BasicTextField(value, remember(onChange) { { v: String -> onChange(v.filter { it.isDigit() || it == '.' }) } }, enabled = true,
            singleLine = true, textStyle = Theme.body.copy(color = c.text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(c.accent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth())
    }
}

/** Make a grade up and feel the grade: add the scores you expect, drop what you'd want out. */
@Composable
private fun WhatIfRow(
    x: CourseGrade.Item,
    possible: Double?,
    cutoff: Double,
    score: String,
    outOf: String,
    dropped: Boolean,
    onScore: (String) -> Unit,
    onOutOf: (String) -> Unit,
    onDrop: (Boolean) -> Unit,
    onReset: () -> Unit,
) {
    // typed is null for an empty or unparsable score, and that row then counts as unchanged.
    val typed = score.toDoubleOrNull()
    // added marks rows with a typed score or a drop. It sets the tinted background, the accent
    // strip and the Clear menu item.
    val added = typed != null || dropped
    // With no total, p is 0, which hides the percentage and turns off the menu unless the item is
    // dropped.
    val p = possible ?: 0.0
    var menu by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .background(if (added) c.accentSoft else c.card)
            .padding(start = if (added) 0.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3 dp strip replaces the 3 dp start padding, so the text keeps its position.
        if (added) Box(Modifier.width(3.dp).height(64.dp).background(c.accent))
        Row(
            Modifier
                .weight(1f)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(x.title, style = Theme.subhead.copy(
                    fontWeight = FontWeight.Medium,
                    textDecoration = if (dropped) TextDecoration.LineThrough else null,
                ), color = if (dropped) c.tertiary else c.text, maxLines = 2)
                // Cases are checked in order: dropped, typed, real grade, then ungraded. Example:
                // a typed 45 with p = 50 on an ungraded item reads "Not graded → 90%".
                Text(
                    when {
                        dropped -> "Left out of the grade"
                        typed != null -> "${if (x.earned != null) scoreText(x) else "Not graded"} → ${
                            if (p > 0) Fmt.pct(typed / p * 100, 0) else "—"
                        }"
                        x.earned != null -> "Real ${scoreText(x)}${x.pct?.let { " · ${Fmt.pct(it, 0)}" } ?: ""}"
                        else -> "Not graded yet${Fmt.wallDate(x.due)?.let { " · due ${Fmt.short(it)}" } ?: ""}"
                    },
                    style = Theme.footnote,
                    color = if (typed != null && p > 0 && typed / p * 100 >= cutoff) c.good else c.secondary,
                )
            }
            Spacer(Modifier.width(4.dp))
            // A dropped row hides the score boxes, and "Count it" undoes the drop.
            if (dropped) {
                PillButton("Count it", onClick = { onDrop(false) })
            } else {
                // Type a score; type into it to try a different one.
                ScoreBox(score, placeholder = x.earned?.let { Fmt.num(it) } ?: "—",
                    changed = typed != null, onChange = onScore,
                    modifier = Modifier.coachTarget("grades.score.${x.id}"))
                Spacer(Modifier.width(4.dp))
                // A declared total is shown as text. Otherwise a second box writes to outOf.
                if (x.possible != null) {
                    Text("/ ${Fmt.num(p)}", style = Theme.subhead, color = c.secondary)
                } else {
                    // No declared total — ask for it.
                    Text("/", style = Theme.subhead, color = c.secondary)
                    Spacer(Modifier.width(4.dp))
                    ScoreBox(outOf, placeholder = "pts", changed = false, onChange = onOutOf, width = 50)
                }
            }
            Box {
                // The menu needs a positive total to compute its scores, but it stays enabled on
                // dropped rows so they can be counted again.
                IconButton(onClick = { menu = true }, enabled = p > 0 || dropped) {
                    Icon(Icons.Filled.MoreVert, "Try another score", tint = c.text)
                }
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    for (pc in listOf(100.0, 90.0, 80.0, 70.0)) {
                        // Score for this percentage of the total, to two decimals.
                        val v = (p * pc / 100 * 100).roundToLong() / 100.0
                        // On a dropped row this first un-drops and then sets the score. Each
                        // callback recomputes, and the generation check keeps only the second
                        // result.
                        DropdownMenuItem(
                            text = { Text("${pc.toLong()}% • ${Fmt.num(v)} of ${Fmt.num(p)}") },
                            onClick = {
                                menu = false
                                if (dropped) onDrop(false)
                                onScore(Fmt.num(v))
                            },
                        )
                    }
                    HorizontalDivider()
                    // Leaving out is offered only when not already dropped, and Clear only when
                    // there is something to clear.
                    if (!dropped) DropdownMenuItem(
                        text = { Text("Leave it out of the grade") },
                        onClick = { menu = false; onDrop(true) },
                    )
                    if (added) DropdownMenuItem(
                        text = { Text("Clear") },
                        onClick = { menu = false; onReset() },
                    )
                }
            }
        }
    }
}

// Draws a single editable made-up grade row: the title field, the earned and possible
// score boxes, a percentage line and a delete button.
@Composable
internal fun ExtraRow(x: Extra, onChange: (Extra) -> Unit, onDelete: () -> Unit) {
    // e and p are parsed from the raw strings on each composition. Unparsable text counts as
    // missing.
    val e = x.earned.toDoubleOrNull()
    val p = x.possible.toDoubleOrNull()
    val done = e != null

    Row(
        Modifier.fillMaxWidth().background(c.accentSoft),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(3.dp).height(64.dp).background(c.accent))
        Row(
            Modifier.weight(1f).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Box {
                    // The placeholder is drawn under the empty field because BasicTextField has
                    // none.
                    if (x.title.isEmpty()) {
                        Text("New assignment", color = c.tertiary,
                            style = Theme.subhead.copy(fontWeight = FontWeight.Medium))
                    }
                    // Title edits go out as a copy with only the title changed.
                    BasicTextField(
                        value = x.title,
                        onValueChange = { onChange(x.copy(title = it)) },
                        singleLine = true,
                        textStyle = Theme.subhead.copy(fontWeight = FontWeight.Medium, color = c.text),
                        cursorBrush = SolidColor(c.accent),
                    )
                }
                // Example: earned 45 of possible 60 reads "Made up · 75%". An empty or zero total
                // keeps the prompt text.
                Text(
                    if (done && (p ?: 0.0) > 0) {
                        "Made up · " + Fmt.pct(100 * ((e ?: 0.0) / (p ?: 0.0)), 0)
                    } else {
                        "Made up · type a score"
                    },
                    color = c.secondary, style = Theme.footnote,
                )
            }
            ScoreBox(
                value = x.earned, placeholder = "—", changed = done,
                onChange = { onChange(x.copy(earned = it)) },
            )
            Text(" / ", color = c.secondary, style = Theme.subhead)
            // The "100" placeholder matches Extra's default possible, so an untouched total reads
            // the same as the stored value.
            ScoreBox(
                value = x.possible, placeholder = "100", changed = false, width = 50,
                onChange = { onChange(x.copy(possible = it)) },
            )
            // Delete leaves removal and the recompute to the caller.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Close, contentDescription = "Remove")
            }
        }
    }
}

// Works out what score an upcoming test needs to keep the grade at the cutoff.
@Composable
private fun Planner(sectionId: String, real: CourseGrade?, cutoff: Double) {
    val model = model
    val scope = rememberCoroutineScope()
    // Categories come from the real grade, so made-up extras add none.
    val cats = real?.categories?.map { it.title } ?: emptyList()
    var picked by remember { mutableStateOf("") }
    // Choice order: the picked title if it still exists, then the first title containing "test" in
    // any case, then the first title, then "". Example: with [Homework, Unit Tests] and nothing
    // picked, this gives "Unit Tests".
    val category = picked.takeIf { it in cats }
        ?: cats.firstOrNull { it.contains("test", ignoreCase = true) }
        ?: cats.firstOrNull().orEmpty()
    // points stays raw text, and unparsable text is sent as 0.
    var points by remember { mutableStateOf("100") }
    // plan stays from the last run until the button is pressed again.
    var plan by remember { mutableStateOf<PlanResult?>(null) }
    var menu by remember { mutableStateOf(false) }

    Card(padding = 16.dp) {
        Text("Plan an upcoming test", color = c.text, style = Theme.headline)
        Spacer(Modifier.height(10.dp))

        // Category dropdown.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                Modifier.clickable { menu = true }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Category: ", color = c.secondary, style = Theme.subhead)
                Text(
                    category, color = c.accent,
                    style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            DropdownMenu(
                expanded = menu,
                onDismissRequest = { menu = false },
            ) {
                cats.forEach { title ->
                    DropdownMenuItem(
                        text = { Text(title) },
                        onClick = { picked = title; menu = false },
                    )
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Worth ", color = c.text, style = Theme.subhead)
            ScoreBox(
                value = points, placeholder = "100", changed = false, width = 70,
                onChange = { points = it },
            )
            Text(" points", color = c.text, style = Theme.subhead, modifier = Modifier.weight(1f))
            // The plan call runs in this card's own coroutine scope, and its result replaces plan
            // when it returns.
            PillButton("Work it out", filled = true, onClick = {
                scope.launch {
                    plan = model.plan(sectionId, category, points.toDoubleOrNull() ?: 0.0, cutoff)
                }
            })
        }

        val p = plan
        if (p != null) {
            val min = cutoff
            val maxPts = points.toDoubleOrNull() ?: 0.0
            // The status text picks the message. Any other status falls back to asking for a
            // category with grades.
            val msg = when (p.status) {
                "out" -> "A full score still leaves you under ${Fmt.num(min)}%."
                "any" -> "Even a zero keeps you at ${Fmt.num(min)}%."
                "need" -> {
                    // need is rounded up to whole points. Example: a need of 83.2 of 100 shows "84
                    // / 100 (84%)". A worth of 0 leaves the percentage null.
                    val s = ceil(p.need ?: 0.0)
                    "You need ${Fmt.num(s)} / ${Fmt.num(maxPts)} (${Fmt.pct(if (maxPts > 0) s / maxPts * 100 else null, 0)}) to stay at ${Fmt.num(min)}%."
                }
                else -> "Pick a category with grades."
            }
            Spacer(Modifier.height(8.dp))
            Text(
                msg,
                color = if (p.status == "out") c.late else c.good,
                style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * An extra grade entry: points earned out of points possible, within a category.
 */
internal data class Extra(
    val id: String = UUID.randomUUID().toString(),
    val category: String,
    val title: String = "",
    val earned: String = "",
    val possible: String = "100",
)

/**
 * A second entry taking the model and route details directly. It keeps its own what-if state and
 * draws nothing. Its one effect clears that state on dispose. Its local helpers do the same work
 * as the top-level setExpanded, possibleOf, recompute and clearWhatIf, but on this overload's own
 * state. It stores expansion under "expanded.<id>", a different key from the other screen's
 * "expandedCategories-<id>".
 */
@Composable
fun CourseGradesScreen(
    model: AppModel,
    sectionId: String,
    courseName: String,
    courseCode: String,
    back: () -> Unit,
) {
    var whatIfOn by remember { mutableStateOf(false) }
    val whatIf = remember { mutableStateMapOf<String, String>() }
    val outOf = remember { mutableStateMapOf<String, String>() }
    val extras = remember { mutableStateListOf<Extra>() }
    val dropped = remember { mutableStateListOf<String>() }
    var preview by remember { mutableStateOf<CourseGrade?>(null) }
    // Generation counter so only the latest what-if recomputation updates the preview
    var gen by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    /**
     * This key format differs from the other screen's, so the two do not share stored expansion.
     */
    val expandedKey = "expanded.$sectionId"
    val real: CourseGrade? = model.grades[sectionId]

    fun setExpanded(keys: Set<String>) {
        // Sorting makes the same set always produce the same stored string.
        Prefs.set(expandedKey, keys.sorted().joinToString("\n"))
    }

    // Points possible for an item: its own value, else a positive "out of" entered by the user
    fun possibleOf(item: CourseGrade.Item): Double? =
        item.possible ?: outOf[item.id]?.toDoubleOrNull()?.takeIf { it > 0.0 }

// What-if -----------------------------------------------------------------

    fun recompute() {
        // Returns without bumping gen when the model has no rows or no real grade, so any earlier
        // preview remains.
        val rows = model.gradeRows(sectionId) ?: return
        val g = real ?: return
        val w = HashMap<String, Map<String, Double>>()
        for ((id, s) in whatIf) {
            val earned = s.toDoubleOrNull() ?: continue
            val option = g.items.find { it.id == id } ?: continue
            val possible = possibleOf(option) ?: continue
            w[id] = mapOf("earned" to earned, "possible" to possible)
        }
        val e: List<Map<String, Any>> = extras.mapNotNull { ex ->
            val earned = ex.earned.toDoubleOrNull() ?: return@mapNotNull null
            val possible = ex.possible.toDoubleOrNull()
            if (possible == null || possible <= 0.0) return@mapNotNull null
            mapOf("category" to ex.category, "earned" to earned, "possible" to possible)
        }
        // gen here is a plain delegated Int. A launch only writes preview if gen still equals the
        // value it took.
        gen++; val mine = gen
        val drop = dropped.toList()
        scope.launch {
            val r = runCatching { model.summarize(rows, w, e, drop) }.getOrNull()
            if (mine == gen) preview = r
        }
    }

    fun clearWhatIf() {
        whatIf.clear(); outOf.clear(); dropped.clear(); extras.clear(); preview = null
    }

    /**
     * Clears this overload's scenario when it leaves the composition.
     */
    DisposableEffect(Unit) {
        onDispose { clearWhatIf() }
    }
}

// Saves which categories are expanded under [expandedKey].
private fun setExpanded(expandedKey: String, keys: Set<String>) {
    // Sorting makes the same set always produce the same stored string. The reader splits on
    // newlines and drops empty entries.
    Prefs.set(expandedKey, keys.sorted().joinToString("\n"))
}

// Points possible for an item: its own value, else a positive "out of" entered by the user
private fun possibleOf(outOf: Map<String, String>, item: CourseGrade.Item): Double? =
    item.possible ?: outOf[item.id]?.toDoubleOrNull()?.takeIf { it > 0.0 }

// What-if -----------------------------------------------------------------

private fun recompute(
    model: AppModel, sectionId: String, real: CourseGrade?, whatIf: Map<String, String>, extras: List<Extra>,
    dropped: List<String>, scope: CoroutineScope, outOf: Map<String, String>, gen: MutableIntState,
    preview: MutableState<CourseGrade?>,
) {
    // Nothing is computed without the model's rows and the real grade. gen is then left unchanged,
    // and any pending launch can still write its result.
    val rows = model.gradeRows(sectionId) ?: return
    val g = real ?: return
    val w = HashMap<String, Map<String, Double>>()
    // Only entries that parse as a number, match an item of the real grade and have a total are
    // sent. Example: {"a": "45", "b": ""} gives {a: earned 45, possible 50} when a's total is 50.
    for ((id, s) in whatIf) {
        val earned = s.toDoubleOrNull() ?: continue
        val option = g.items.find { it.id == id } ?: continue
        val possible = possibleOf(outOf, option) ?: continue
        w[id] = mapOf("earned" to earned, "possible" to possible)
    }
    // Extras need a numeric earned and a positive possible. Example: earned "8" with possible "0"
    // is skipped.
    val e: List<Map<String, Any>> = extras.mapNotNull { ex ->
        val earned = ex.earned.toDoubleOrNull() ?: return@mapNotNull null
        val possible = ex.possible.toDoubleOrNull()
        if (possible == null || possible <= 0.0) return@mapNotNull null
        mapOf("category" to ex.category, "earned" to earned, "possible" to possible)
    }
    // The maps are read and gen is bumped before launching, so later edits don't change this
    // request, and the new number makes older launches stale.
    gen.intValue++; val mine = gen.intValue
    // dropped is copied because summarize runs later while the list may still change.
    val drop = dropped.toList()
    scope.launch {
        // A failing summarize yields null, which clears the preview so the screen shows real
        // values.
        val r = runCatching { model.summarize(rows, w, e, drop) }.getOrNull()
        // Example: typing "9" then "95" gives gens 4 and 5. If the first call finishes last, it
        // sees 5 and discards its result.
        if (mine == gen.intValue) preview.value = r
    }
}

/**
 * Nulling the preview after emptying the holders leaves no simulated grade behind for the next
 * visit.
 */
private fun clearWhatIf(
    whatIf: MutableMap<String, String>, outOf: MutableMap<String, String>, dropped: MutableList<String>,
    extras: MutableList<Extra>, preview: MutableState<CourseGrade?>,
) {
    whatIf.clear(); outOf.clear(); dropped.clear(); extras.clear(); preview.value = null
}

/**
 * Builds the dispose result for a DisposableEffect, so the scenario is cleared when the grade
 * screen leaves the composition.
 */
internal fun DisposableEffectScope.CourseGradesDisposable(
    whatIf: SnapshotStateMap<String, String>,
    outOf: SnapshotStateMap<String, String>,
    dropped: SnapshotStateList<String>,
    extras: SnapshotStateList<Extra>,
    preview: MutableState<CourseGrade?>
): DisposableEffectResult = onDispose {
    // This clears the same remembered holders the screen created, including the preview state.
    clearWhatIf(whatIf, outOf, dropped, extras, preview)
}
