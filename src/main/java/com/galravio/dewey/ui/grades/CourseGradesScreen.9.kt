package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// Draws a single editable made-up grade row: the title field, the earned and possible
// score boxes, a percentage line and a delete button.
@Composable
internal fun ExtraRow(x: Extra, onChange: (Extra) -> Unit, onDelete: () -> Unit) {
    val e = x.earned.toDoubleOrNull()
    val p = x.possible.toDoubleOrNull()
    // Only the earned text decides whether the row counts as scored. The possible text plays no
    // part here.
    val done = e != null

    Row(
        Modifier.fillMaxWidth().background(C.accentSoft),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(3.dp).height(64.dp).background(C.accent))
        Row(
            Modifier.weight(1f).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Box {
                    // The placeholder sits under the field in the same Box and disappears once any
                    // title text exists.
                    if (x.title.isEmpty()) {
                        Text("New assignment", color = C.tertiary,
                            style = Theme.subhead.copy(fontWeight = FontWeight.Medium))
                    }
                    BasicTextField(
                        value = x.title,
                        onValueChange = { onChange(x.copy(title = it)) },
                        singleLine = true,
                        textStyle = Theme.subhead.copy(fontWeight = FontWeight.Medium, color = C.text),
                        cursorBrush = SolidColor(C.accent),
                    )
                }
                // The percentage shows only when earned parses and possible parses above zero, so
                // a blank or zero possible never divides. Earned "18" over possible "20" gives 100
                // * 18 / 20 = 90.
                Text(
                    if (done && (p ?: 0.0) > 0) {
                        "Made up · " + Fmt.pct(100 * ((e ?: 0.0) / (p ?: 0.0)), 0)
                    } else {
                        "Made up · type a score"
                    },
                    color = C.secondary, style = Theme.footnote,
                )
            }
            // This box is highlighted only while earned parses as a number.
            ScoreBox(
                value = x.earned, placeholder = "—", changed = done,
                onChange = { onChange(x.copy(earned = it)) },
            )
            Text(" / ", color = C.secondary, style = Theme.subhead)
            // The "100" placeholder is only a hint. A blank possible stays blank in the Extra, so
            // no percentage shows until a value is typed.
            ScoreBox(
                value = x.possible, placeholder = "100", changed = false, width = 50,
                onChange = { onChange(x.copy(possible = it)) },
            )
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Close, contentDescription = "Remove")
            }
        }
    }
}
