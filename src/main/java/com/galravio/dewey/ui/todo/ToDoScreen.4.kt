package com.galravio.dewey.ui.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.SheetTarget
import com.galravio.dewey.ui.TypeBar
import com.galravio.dewey.ui.doneRipple
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.nav
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.tour.coachTarget
import java.util.Date

private val CHECK_SIZE = 44.dp
/**
 * With the 44dp check column, this 50dp inset leaves a 6dp gap before the text column.
 */
private val ROW_INSET = 50.dp

/**
 * One task row. Tap opens it; long-press opens a menu; the check on the left
 * updates its status.
 *
 * When [course] is set, the row shows a course label above the title.
 */
@Composable
fun TodoRowItem(
    item: ItemState,
    now: Date,
    course: String? = null,
) {
    // Reading revision subscribes this row to model changes, so it recomposes when progress or
    // submission changes even though item itself is not observed state.
    model.revision.intValue // observe
    val model = model
    val nav = nav
    var menu by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val p = model.progress(item)
    // This link is always built from schoologyId, while a tap on the row prefers item.url.
    val submitUrl = "https://fuhsd.schoology.com/assignment/${item.schoologyId}"

    Box {
        Box(
            modifier = Modifier.fillMaxWidth().coachTarget("todo.row.${item.schoologyId}")
                .combinedClickable(
                    onClick = {
                        nav.openSheet(SheetTarget("https://fuhsd.schoology.com${item.url ?: "/assignment/${item.schoologyId}"}", item.schoologyId))
                    },
                    onLongClick = { menu = true },
                )
                .padding(start = 12.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
        ) {
            // Left column spanning the row's height: the check on top, the type bar below it.
            Column(
                modifier = Modifier.matchParentSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // matchParentSize on the outer column sizes it to the row after the text is
                // measured, so this column spans the full row height without making the row
                // taller.
                Column(
                    modifier = Modifier.width(44.dp).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Compact check; its status is described through Modifier.semantics.
                    val isDone = p != AppModel.Progress.TODO
                    Box(
                        modifier = Modifier
                            .size(CHECK_SIZE)
                            .coachTarget("todo.check.${item.schoologyId}")
                            .doneRipple(isDone, C.accent)
                            .clip(CircleShape)
                            .clickable(role = Role.Checkbox) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // A submitted item's check only clears the submitted flag;
                                // progress cycling applies only to items not marked submitted.
                                if (item.submitted) model.markNotSubmitted(item)
                                else model.cycleProgress(item)
                            }
                            .semantics { contentDescription = "Status: ${if (item.submitted) "Submitted on Schoology" else label(item, p)}" },
                        contentAlignment = Alignment.Center,
                    ) { CheckMark(item) }
                    // weight(1f) gives the bar all the height left under the check, so the bar
                    // grows with the text column.
                    TypeBar(item.type, modifier = Modifier.weight(1f).padding(top = 2.dp))
                }
            }
            // The 84dp minimum leaves room below the 44dp check for the type bar even when the
            // text is short.
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(start = ROW_INSET, top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Small course label.
                if (course != null) {
                    Text(
                        text = course,
                        color = C.secondary,
                        style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(item.title, color = C.text, style = Theme.body)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the due text take the spare width, keeping RowAction at its
                    // natural size on the right.
                    DueText(item, now = now, modifier = Modifier.weight(1f))
                    RowAction(item, submitUrl)
                }
                // When statusNote returns null, no note line is shown.
                statusNote(item)?.let { (text, color, bold) ->
                    Text(text, color = color, style = Theme.footnote.copy(fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium))
                }
            }
        }

        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Every progress state is listed and the current one gets a check mark; a pick goes
            // through setFromRow rather than cycling.
            AppModel.Progress.entries.forEach { prog ->
                DropdownMenuItem(
                    text = { Text(label(item, prog)) },
                    onClick = { menu = false; setFromRow(model, item, prog) },
                    leadingIcon = { if (prog == p) Text("\u2713", color = C.accent) },
                )
            }
            HorizontalDivider()
            // Shown only when the item has a lab link.
            if (item.labUrl != null) {
                DropdownMenuItem(
                    text = { Text("Open lab") },
                    onClick = { menu = false; nav.openSheet(SheetTarget(item.labUrl!!)) },
                )
            }
            // Same target as tapping the row: item.url when present, otherwise the assignment path
            // built from the id.
            DropdownMenuItem(
                text = { Text("Open in Schoology") },
                onClick = { menu = false; nav.openSheet(SheetTarget("https://fuhsd.schoology.com${item.url ?: "/assignment/${item.schoologyId}"}", item.schoologyId)) },
            )
            // Dismiss is offered only when inSchoology is false.
            if (!item.inSchoology) {
                DropdownMenuItem(
                    text = { Text("Dismiss") },
                    onClick = { menu = false; model.dismiss(item) },
                )
            }
        }
    }
}
