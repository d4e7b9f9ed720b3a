package com.galravio.dewey.ui.grades

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.engine.PlanResult
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Card
import com.galravio.dewey.ui.PillButton
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import kotlin.math.ceil
import kotlinx.coroutines.launch

// Works out what score an upcoming test needs to keep the grade at the cutoff.
@Composable
private fun Planner(sectionId: String, real: CourseGrade?, cutoff: Double) {
    val model = model
    val scope = rememberCoroutineScope()
    val cats = real?.categories?.map { it.title } ?: emptyList()
    var picked by remember { mutableStateOf("") }
    // A pick survives only while its title is still among the categories; otherwise it falls back
    // to the first title containing "test" in any case, then to the first category, then to an
    // empty name when there are none.
    val category = picked.takeIf { it in cats }
        ?: cats.firstOrNull { it.contains("test", ignoreCase = true) }
        ?: cats.firstOrNull().orEmpty()
    var points by remember { mutableStateOf("100") }
    // Stays null until the button is pressed, so no message shows before the first plan.
    var plan by remember { mutableStateOf<PlanResult?>(null) }
    var menu by remember { mutableStateOf(false) }

    Card(padding = 16.dp) {
        Text("Plan an upcoming test", color = C.text, style = Theme.headline)
        Spacer(Modifier.height(10.dp))

        // Category dropdown.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                Modifier.clickable { menu = true }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Category: ", color = C.secondary, style = Theme.subhead)
                Text(
                    category, color = C.accent,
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
            Text("Worth ", color = C.text, style = Theme.subhead)
            ScoreBox(
                value = points, placeholder = "100", changed = false, width = 70,
                onChange = { points = it },
            )
            Text(" points", color = C.text, style = Theme.subhead, modifier = Modifier.weight(1f))
            PillButton("Work it out", filled = true, onClick = {
                scope.launch {
                    // Text that does not parse as a number is planned as worth 0 points.
                    plan = model.planTest(sectionId, category, points.toDoubleOrNull() ?: 0.0, cutoff)
                }
            })
        }

        val p = plan
        if (p != null) {
            val min = cutoff
            // Parsed again from the current text, so editing the points after planning changes the
            // total shown without re-running the plan.
            val maxPts = points.toDoubleOrNull() ?: 0.0
            val msg = when (p.status) {
                "out" -> "A full score still leaves you under ${Fmt.num(min)}%."
                "any" -> "Even a zero keeps you at ${Fmt.num(min)}%."
                "need" -> {
                    // Rounded up so the shown score is enough: a need of 42.3 is shown as 43.
                    val s = ceil(p.need ?: 0.0)
                    "You need ${Fmt.num(s)} / ${Fmt.num(maxPts)} (${Fmt.pct(if (maxPts > 0) s / maxPts * 100 else null, 0)}) to stay at ${Fmt.num(min)}%."
                }
                else -> "Pick a category with grades."
            }
            Spacer(Modifier.height(8.dp))
            Text(
                msg,
                color = if (p.status == "out") C.late else C.good,
                style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}
