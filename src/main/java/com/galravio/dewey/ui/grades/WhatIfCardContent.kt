package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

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
        // Typing, chip taps and slider moves all pass their text through the same recompute call,
        // so every input path updates the score and result the same way.
        ScoreBox(
            value = score.value,
            placeholder = item.earned?.let { Fmt.num(it) } ?: "score",
            filled = typed != null, width = 110,
            onChange = { text -> whatIfSheetRecompute(sectionId, model, item, scope, score, result, gen, itemId, text) },
        )
        Text("  / ${Fmt.num(possible)}", color = C.secondary,
            style = Theme.title.copy(fontWeight = FontWeight.Normal), modifier = Modifier.weight(1f))
        if (typed != null) Text(Fmt.pct(typed / possible * 100, 0), color = C.accent, style = Theme.title)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (pct in listOf(100.0, 90.0, 80.0, 70.0, 60.0)) {
            // Score for this percentage, rounded to two decimals.
            val value = (possible * pct / 100 * 100).roundToLong() / 100.0
            // A chip is highlighted only when the typed score exactly equals its rounded value;
            // with possible 7, the 90% chip is 6.3.
            val isSel = typed == value
            Box(
                Modifier.weight(1f).heightIn(min = 32.dp).clip(CircleShape)
                    .background(if (isSel) C.accent else C.accentSoft)
                    .clickable { whatIfSheetRecompute(sectionId, model, item, scope, score, result, gen, itemId, Fmt.num(value)) },
                contentAlignment = Alignment.Center,
            ) {
                Text("${pct.toInt()}%", color = if (isSel) C.onAccent else C.accent,
                    style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }
    // Falls back from the typed score to the earned one, then to zero, and is capped at possible
    // so a score above the maximum still keeps the thumb inside the slider's range; with possible
    // 10 and typed 12 the thumb sits at 10.
    val v = min(typed ?: item.earned ?: 0.0, possible).toFloat()
    // Slider moves are snapped to half points before formatting: 7.3 doubles to 14.6, rounds to
    // 15, and becomes 7.5.
    Slider(
        value = v,
        onValueChange = { newValue ->
            whatIfSheetRecompute(sectionId, model, item, scope, score, result, gen, itemId,
                Fmt.num((2 * newValue).roundToInt() / 2.0))
        },
        valueRange = 0f..possible.toFloat(),
        colors = SliderDefaults.colors(thumbColor = C.accent, activeTrackColor = C.accent),
    )
}
