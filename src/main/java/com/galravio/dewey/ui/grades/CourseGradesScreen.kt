package com.galravio.dewey.ui.grades

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.ui.DetailScaffold
import com.galravio.dewey.ui.ScrollPage
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav as currentNav
import com.galravio.dewey.ui.tour.Coach
import com.galravio.dewey.ui.tour.coachTarget

@Composable
fun CourseGradesScreen(sectionId: String) {
    val m = model
    val nav = currentNav
    val scope = rememberCoroutineScope()
    val course = m.course(sectionId)

    // ── What-if state ("what would I need on the remaining work?") ──
    // Simulates the course with the user's hypothetical earned/out-of values.
    // All in-memory: nothing here is saved.
    var whatIfOn by remember { mutableStateOf(false) }
    // Per-item hypothetical "earned", kept as the raw typed string.
    val whatIf = remember { mutableStateMapOf<String, String>() }
    // Per-item hypothetical "out of"; empty means "use the real out-of".
    val outOf = remember { mutableStateMapOf<String, String>() }
    // Item ids the student has dropped from the simulated grade.
    val dropped = remember { mutableStateListOf<String>() }
    // Hypothetical fixed bonuses the student has said they'll earn.
    val extras = remember { mutableStateListOf<Extra>() }
    // The last simulated grade.
    var preview by remember { mutableStateOf<CourseGrade?>(null) }
    // Generation counter handed to the grade list.
    var gen by remember { mutableIntStateOf(0) }
    // Grades that were new on this visit.
    val newIds = remember { mutableStateListOf<String>() }
    // Which categories are expanded, remembered in Prefs per section.
    val expandedKey = "expandedCategories-$sectionId"
    // Reading the revision makes this re-read the prefs when they change.
    Prefs.revision.intValue
    // Prefs holds the expanded ids joined by newlines. An unset or empty value splits to [""],
    // which the filter drops, so the set is empty. "a\n\nb" gives {a, b}.
    val expanded = Prefs.string(expandedKey).orEmpty().split("\n").filter { it.isNotEmpty() }.toSet()

    // Null until grades for this section have been loaded. When there is no preview, shown falls
    // back to these real grades even while simulating.
    val real = m.grades[sectionId]
    // While simulating, show the preview if there is one.
    val shown = (if (whatIfOn) preview else null) ?: real
    val cutoff = m.cutoff(sectionId)

    // The "out of" an item counts with: the typed one if any, otherwise the real one.
    fun possibleOf(item: CourseGrade.Item): Double? =
        outOf[item.id]?.takeIf { it.isNotEmpty() }?.toDoubleOrNull() ?: item.outOf

    // The preview is cleared too, so later simulations start from the real grades.
    fun clearWhatIf() {
        whatIf.clear(); outOf.clear(); dropped.clear(); extras.clear(); preview = null
    }

    // Counts only the edits that change the simulated grade. A what-if counts when its text parses
    // as a number and the item has an out-of, typed or real. Dropped items always count, and an
    // extra counts only when its earned value parses. Two valid what-ifs, one dropped item and one
    // extra left blank give 3.
    val changes = (real?.items ?: emptyList()).count {
        whatIf[it.id]?.toDoubleOrNull() != null && possibleOf(it) != null
    } + dropped.size + extras.count { it.earned.toDoubleOrNull() != null }

    // Fetch grades when landing on the screen, then remember which are new and mark them seen.
    LaunchedEffect(sectionId) {
        m.loadGrades(sectionId)
        // The new ids are saved into newIds before they are marked seen, so this visit can still
        // show them as new.
        val fresh = m.grades[sectionId]?.items?.map { it.id }.orEmpty().filter(m::isNewGrade)
        newIds.addAll(fresh); m.markGradesSeen(fresh)
    }
    // Leaving the page clears the scenario (it's a per-visit experiment).
    DisposableEffect(Unit) { onDispose { clearWhatIf() } }
    // A scenario change in practice mode nudges the coach.
    LaunchedEffect(changes) { if (m.practice && changes > 0) Coach.note("whatif") }

    // Uses the course short title when the course is known, and "Grades" otherwise.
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
                Box(Modifier.coachTarget("grades.whatifbar")) {
                    // Preview only once something has changed
                    WhatIfBar(real, if (changes > 0) preview else null, changes, ::clearWhatIf)
                }
            }
        },
    ) { pv ->
        ScrollPage(pv, { m.loadGrades(sectionId) }) {
            CourseGradesContent(
                sectionId = sectionId,
                real = real,
                cutoff = cutoff,
                changes = changes,
                shown = shown,
                expanded = expanded,
                model = m,
                coursePageUrl = "https://district.schoology.example/course/$sectionId/student_grades",
                scope = scope,
                nav = nav,
                whatIfOn = whatIfOn,
                onWhatIfToggle = { whatIfOn = it },
                onPreview = { preview = it },
                expandedKey = expandedKey,
                whatIf = whatIf,
                outOf = outOf,
                dropped = dropped,
                newIds = newIds,
                extras = extras,
                gen = gen,
            )
        }
    }
}
