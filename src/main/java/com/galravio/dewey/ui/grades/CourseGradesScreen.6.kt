package com.galravio.dewey.ui.grades

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.NewTag
import com.galravio.dewey.ui.impactColor
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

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
        // Weighted so the left side fills the remaining width and the score column on the right
        // keeps its natural width.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the leftover width and wraps to at most two lines, so a long
                // title cannot push the new tag out of the row.
                Text(
                    item.title,
                    style = Theme.subhead.copy(fontWeight = FontWeight.Medium),
                    color = C.text,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                if (isNew) {
                    // The gap is added only together with the tag, leaving no trailing space
                    // otherwise.
                    Spacer(Modifier.width(6.dp))
                    NewTag()
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The date line is left out entirely when wallDate gives null for the due value.
                Fmt.wallDate(item.due)?.let {
                    Text(Fmt.short(it), style = Theme.caption, color = C.tertiary)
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
            // The score is dimmed whenever nothing has been earned yet, whatever scoreText shows.
            Text(
                scoreText(item),
                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                color = if (item.earned != null) C.text else C.tertiary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Percentage and impact are each dropped when null, so this row can be empty.
                item.pct?.let {
                    Text(Fmt.pct(it, 0), style = Theme.caption, color = C.secondary)
                }
                item.impact?.let {
                    Text(Fmt.signed(it), style = Theme.caption, color = impactColor(it))
                }
            }
        }
    }
}
