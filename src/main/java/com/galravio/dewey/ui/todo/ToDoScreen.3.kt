package com.galravio.dewey.ui.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.store.CallNumber
import com.galravio.dewey.store.Prefs
import com.galravio.dewey.store.ToDoLayout
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.classColor
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.settings.CallNumberMenu
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import java.util.Date

// Heading row of a to-do group card: call number, title, due-today badge,
// period label and open count.
@Composable
private fun CardHeading(group: Group, now: Date, layout: ToDoLayout) {
    val model = model
    val openItems = group.items.filterNot { model.isFinished(it) }
    val section = model.course(group.sectionId)
    val number = section?.let { CallNumber.number(it, Prefs.string("callNumbers")) }
    // The badge shows only in the WEEK layout, and only when an unfinished item falls in today's
    // bucket. Finished items due today never trigger it.
    val dueToday = layout == ToDoLayout.WEEK && openItems.any { TodoLogic.bucket(it.due, now) == TodoLogic.Bucket.TODAY }
    var showCallMenu by remember { mutableStateOf(false) }
    val rule = C.catalogRule
    val color = if (section != null) classColor(section.sectionId) else C.accent
    Box {
        // Only a long press on a row with a section opens the menu. The empty onClick makes plain
        // taps do nothing.
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (section != null)
                        Modifier.combinedClickable(
                            onLongClickLabel = "Change call number",
                            onLongClick = { showCallMenu = true },
                            onClick = {},
                        )
                    else Modifier,
                )
                .semantics(mergeDescendants = true) { heading() }
                .padding(start = Theme.Space.l, end = Theme.Space.l, top = Theme.Space.m)
                // Rule line along the bottom edge
                .drawBehind {
                    // This draws after the side and top padding but before the bottom padding, so
                    // the rule is inset by Space.l on each side and sits Space.s below the
                    // content.
                    drawLine(
                        rule,
                        Offset(0f, size.height),
                        Offset(size.width, size.height),
                        1.5.dp.toPx(),
                    )
                }
                .padding(bottom = Theme.Space.s),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Theme.Space.s),
        ) {
            if (number != null) {
                Text(
                    text = number,
                    style = Theme.callNumber,
                    color = color,
                    modifier = Modifier.semantics { contentDescription = "Call number $number" },
                )
            }
            // With fill = false the title takes only the width it needs and shrinks first. The
            // spacer then pushes the footnote to the end.
            Text(
                group.title,
                style = Theme.headline,
                color = C.text,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (dueToday) {
                Text(
                    "Due today",
                    style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = C.accent,
                    modifier = Modifier.clip(CircleShape).background(C.accentSoft)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            // Period labels longer than three characters are dropped, so "P3" gives "P3 · 2 open"
            // and "Period 3" gives just "2 open".
            val periodSuffix = section?.periodLabel?.takeIf { it.length <= 3 }
            val footnote = listOfNotNull(periodSuffix, "${openItems.size} open").joinToString(" · ")
            Text(footnote, style = Theme.footnote, maxLines = 1, color = C.secondary)
        }
        // The menu sits inside the Box so it opens at the heading. Without a section there is
        // nothing to edit.
        if (section != null)
            CallNumberMenu(section, showCallMenu, onDismiss = { showCallMenu = false })
    }
}
