package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.Course
import com.galravio.dewey.store.GradesLook
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

@Composable
private fun ReportCardRow(classes: List<Course>, modifier: Modifier = Modifier) {
    val m = model
    val nav = nav
    // A font scale of 1.6 or more counts as large text.
    val big = LocalDensity.current.fontScale >= 1.6f
    // Large text caps rows at three cells; otherwise all classes share one row, up to six. The
    // lower bound of 1 keeps chunked() from getting 0, which throws, when the list is empty.
    // Example: 8 classes give rows of 6 and 2.
    val perRow = if (big) 3 else classes.size.coerceIn(1, 6)
    val border = C.border
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(C.card)
            .drawBehind {
                // hairlines along the top and bottom edges
                val stroke = 1.dp.toPx()
                drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), stroke)
                drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), stroke)
            }
            .padding(horizontal = Theme.Space.s, vertical = Theme.Space.l),
        verticalArrangement = Arrangement.spacedBy(Theme.Space.m),
    ) {
        // Each cell has weight 1 and short chunks are padded with spacers up to perRow, so a row
        // of 2 under perRow 6 still gives each cell one sixth of the width.
        for (chunk in classes.chunked(perRow)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (c in chunk) {
                    val g = m.grades[c.sectionId]
                    val newCount = m.newGradeCount(c.sectionId)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)                        // touch target
                            .clickable { nav.push(Route.CourseGrades(c.sectionId)) }
                            .clearAndSetSemantics {                  // one TalkBack stop
                                val newText = when {
                                    // Counts of zero or below yield null, so no count phrase is
                                    // spoken.
                                    newCount > 0 -> if (newCount == 1) "1 new grade" else "$newCount new grades"
                                    else -> null
                                }
                                // Nulls drop out, so the description reads like "Bio, A" or "Bio,
                                // A, 2 new grades", with "no grade" standing in for a missing
                                // letter.
                                contentDescription = listOfNotNull(
                                    c.shortTitle,
                                    g?.letter ?: "no grade",
                                    newText,
                                ).joinToString(", ")
                                role = Role.Button
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Theme.Space.xs),
                    ) {
                        // unread-letter dot anchored top-end of the letter
                        Box(contentAlignment = Alignment.TopStart) {
                            // A dash replaces a missing letter and is drawn in the tertiary color
                            // instead of the class color.
                            Text(g?.letter ?: "–", style = Theme.display, maxLines = 1,
                                 color = if (g?.letter == null) C.tertiary else classColor(c.sectionId))
                            if (newCount > 0) {
                                // The dot is aligned to the letter's top-end corner, then shifted
                                // 8 dp right and 4 dp down from it.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(8.dp, 4.dp)
                                        .size(8.dp).clip(CircleShape).background(C.accent),
                                )
                            }
                        }
                        Text(GradesLook.abbreviation(c.shortTitle), style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                             color = C.secondary, maxLines = 1)
                    }
                }
                // fill empty cells with weighted spacers so short chunks keep alignment
                repeat(perRow - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
