package com.galravio.dewey.ui.grades

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.engine.Course
import com.galravio.dewey.engine.CourseGrade
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.ui.Divider
import com.galravio.dewey.ui.NewTag
import com.galravio.dewey.ui.Route
import com.galravio.dewey.ui.impactColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

@Composable
private fun GradeList(rows: List<Pair<Course, CourseGrade.Item>>, showNew: Boolean) {
    // Read once here; the click handler below is not a composable context.
    val model = model
    val nav = nav
    Column {
        // Dividers go only between rows, never before the first; an empty list renders an empty
        // Column.
        rows.forEachIndexed { index, (course, item) ->
            if (index > 0) Divider()
            // clickable comes before padding, so the 10.dp vertical padding is part of the tap
            // area that opens this row's GradeDetail.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.push(Route.GradeDetail(course.sectionId, item.id)) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight lets the score column keep its natural width while this column
                // shrinks to the space left.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weighted title fills the row and ellipsizes on one line, keeping the
                        // NEW tag visible at its right edge.
                        Text(
                            item.title, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                            color = C.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        if (showNew && model.isNewGrade(item.id)) {
                            Spacer(Modifier.width(6.dp)); NewTag()
                        }
                    }
                    Text(course.shortTitle, style = Theme.footnote, color = C.secondary)
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
                    Text(scoreText(item), style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                    // The signed impact line appears only when impact is non-null.
                    item.impact?.let {
                        Text(
                            Fmt.signed(it), style = Theme.caption,
                            color = impactColor(it),
                        )
                    }
                }
            }
        }
    }
}
