package com.galravio.dewey.ui.grades

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galravio.dewey.engine.Course
import com.galravio.dewey.ui.LocalNav
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ClassGradeRow(
    course: Course,
    showLetter: Boolean,
) { // one class's grade panel; tapping the body opens _its_ detail screen
    val nav = LocalNav.current
    // Keyed by sectionId so an open menu does not carry over when this row shows a different
    // course.
    var menu by rememberSaveable(course.sectionId) { mutableStateOf(false) }
    val name = course.displayName
    Box(
        Modifier
            .padding(bottom = 10.dp)
            .fillMaxWidth()
            .combinedClickable(
                onClick = { nav.push(Route.CourseGrades(course.sectionId)) },
                onLongClick = { menu = true },
            ),
    ) {
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(C.background)) {
            Column(Modifier.padding(20.dp)) {
                Text(name, color = C.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(course.section, color = C.tertiary, fontSize = 10.sp, fontFamily = Theme.code.fontFamily)
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {}
    }
}

@Composable
private fun Sparkline(vals: List<Double>, cutoff: Double) {
    val accent = C.accent
    val good = C.good
    // vertical range always spans 0..100 and dips a little below the lowest point or the cutoff
    val lo = maxOf(0.0, minOf(vals.min(), cutoff) - 3)
    val hi = maxOf(100.0, vals.max())
    Canvas(
        modifier = Modifier.size(96.dp, 28.dp),
        onDraw = remember<DrawScope.() -> Unit>(cutoff, lo, hi, good, vals, accent) {
            {
                // Canvas y grows downward, so the value is flipped. With lo 50 and hi 100, v 75
                // lands at half the height.
                fun y(v: Double) = (size.height * (1 - (v - lo) / (hi - lo))).toFloat()
                drawLine(
                    good.copy(alpha = 0.5f),
                    Offset(0f, y(cutoff)),
                    Offset(size.width, y(cutoff)),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f),
                )
                val p = Path()
                vals.forEachIndexed { i, v ->
                    val x = size.width * i / (vals.size - 1)
                    // Only the first point uses moveTo; otherwise the line would start from the
                    // top-left corner.
                    if (i == 0) p.moveTo(x, y(v)) else p.lineTo(x, y(v))
                }
                drawPath(p, accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            }
        },
    )
}
