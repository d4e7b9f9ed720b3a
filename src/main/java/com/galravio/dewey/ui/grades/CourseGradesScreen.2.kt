package com.galravio.dewey.ui.grades

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Prefs
import kotlinx.coroutines.launch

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
    val expandedKey = "expanded.$sectionId"
    val real: CourseGrade? = model.courseGrade(sectionId)

    fun setExpanded(keys: Set<String>) {
        // Sorting makes the same set always store the same string.
        Prefs.set(expandedKey, keys.sorted().joinToString("\n"))
    }

    // Points possible for an item: its own value, else a positive "out of" entered by the user
    fun possibleOf(item: CourseGrade.Item): Double? =
        item.possible ?: outOf[item.id]?.toDoubleOrNull()?.takeIf { it > 0.0 }

// What-if -----------------------------------------------------------------

    fun recompute() {
        val rows = model.gradeRows(sectionId) ?: return
        val g = real ?: return
        val w = HashMap<String, Map<String, Double>>()
        for ((id, s) in whatIf) {
            val earned = s.toDoubleOrNull() ?: continue
            val option = g.items.find { it.id == id } ?: continue
            // A what-if score is ignored until the item has points possible, either its own or a
            // positive "out of".
            val possible = possibleOf(option) ?: continue
            w[id] = mapOf("earned" to earned, "possible" to possible)
        }
        val e: List<Map<String, Any>> = extras.mapNotNull { ex ->
            val earned = ex.earned.toDoubleOrNull() ?: return@mapNotNull null
            val possible = ex.possible.toDoubleOrNull()
            // Extras with missing, zero or negative points possible are left out.
            if (possible == null || possible <= 0.0) return@mapNotNull null
            mapOf("category" to ex.category, "earned" to earned, "possible" to possible)
        }
        // Bumping before launch means any coroutine started earlier sees a different generation
        // and drops its result.
        gen++; val mine = gen
        // Copied now so edits to dropped during the coroutine don't change this run's input.
        val drop = dropped.toList()
        scope.launch {
            val r = runCatching { model.summarize(rows, w, e, drop) }.getOrNull()
            // A failed summarize yields null, which clears the preview instead of throwing.
            if (mine == gen) preview = r
        }
    }

    fun clearWhatIf() {
        whatIf.clear(); outOf.clear(); dropped.clear(); extras.clear(); preview = null
    }

    // Leaving the screen discards all what-if edits.
    DisposableEffect(Unit) {
        onDispose { clearWhatIf() }
    }
}
