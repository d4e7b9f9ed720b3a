package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// What-if bar: compares the real course grade with the previewed one and offers a reset
// once at least one score has been changed.
@Composable
private fun WhatIfBar(real: CourseGrade?, preview: CourseGrade?, changes: Int, reset: () -> Unit) {
    val r = real?.pct; val p = preview?.pct
    Column {
        Row(Modifier.fillMaxWidth().background(C.card).padding(16.dp, 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("WHAT-IF", color = C.accent, style = Theme.caption.copy(fontWeight = FontWeight.Bold))
                Text(if (changes == 0) "Type a score on any row"
                else "$changes change${if (changes == 1) "" else "s"} \u00b7 preview only",
                    color = C.secondary, maxLines = 1, style = Theme.caption)
            }
            // The old grade and arrow appear only when a preview percentage exists to compare
            // against.
            if (p != null) {
                Text("${real?.letter ?: ""} ${Fmt.pct(r)}", color = C.secondary, style = Theme.subhead)
                Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp).padding(horizontal = 2.dp), tint = C.tertiary)
            }
            Column(Modifier.padding(start = 6.dp), horizontalAlignment = Alignment.End) {
                // With no preview percentage, the headline falls back to the real letter and
                // percentage.
                Text("${if (p == null) (real?.letter ?: "") else (preview?.letter ?: "")} ${Fmt.pct(p ?: r)}",
                    color = C.text, style = Theme.headline)
                // The delta needs both percentages; if either is null, it is left out.
                if (p != null && r != null) {
                    // A drop smaller than 0.005 still gets the good colour, so tiny rounding noise
                    // isn't flagged as a loss. For example, r = 90.0 and p = 89.997 is not late,
                    // but p = 89.99 is.
                    val late = p < r - 0.005
                    Text(Fmt.signed(p - r), color = if (late) C.late else C.good,
                        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold))
                }
            }
            // Reset is offered only after at least one score has changed.
            if (changes > 0) {
                IconButton(onClick = reset) { Icon(Icons.Outlined.Undo, "Reset preview", tint = C.secondary) }
            }
        }
        Divider()
    }
}
