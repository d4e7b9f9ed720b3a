package com.galravio.dewey.ui.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.store.DayFilter
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// Tapping the already selected day clears the filter.
private fun weekStripSelect(onSelect: (DayFilter?) -> Unit, on: Boolean, filter: DayFilter) {
    onSelect(if (on) null else filter)
}

private fun weekStripSemantics(
    label: String,
    its: List<ItemState>,
    isLate: Boolean,
    on: Boolean,
    receiver: SemanticsPropertyReceiver
) {
    // For example, "Mon, 2 overdue". isLate only changes the wording when the list is non-empty.
    receiver.contentDescription = "$label, " +
        if (its.isEmpty()) "nothing due" else "${its.size} " + (if (isLate) "overdue" else "due")
    receiver.selected = on
}

// Up to six dots in rows of three; with more items, five dots and a "+N" count.
@Composable
private fun Dots(its: List<ItemState>, on: Boolean) {
    // Six items still fit in two rows of three, so the cap applies only above six. Five dots leave
    // the sixth slot for the "+N" count; for example, 8 items show 5 dots and "+3".
    val shown = if (its.size > 6) its.take(5) else its
    val extra = its.size - shown.size
    // Two 6dp rows with a 3dp gap take 15dp of this fixed height.
    Column(
        modifier = Modifier.height(17.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        shown.chunked(3).forEachIndexed { row, chunk ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (it in chunk) {
                    // Exam dots stay at full alpha, and other dots are faded.
                    val color = when {
                        on && it.isExam -> C.onAccent
                        on -> C.onAccent.copy(alpha = 0.55f)
                        it.isExam -> C.text
                        else -> C.tertiary.copy(alpha = 0.45f)
                    }
                    Box(Modifier.size(6.dp).clip(CircleShape).background(color))
                }
                // (shown.size - 1) / 3 is the index of the last row. With extra > 0 this is row 1,
                // which holds two dots, so the count sits beside them.
                if (row == (shown.size - 1) / 3 && extra > 0) {
                    Text(
                        "+$extra",
                        color = if (on) C.onAccent else C.secondary,
                        style = Theme.caption.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = Theme.caption.fontSize * 0.8f,
                        ),
                    )
                }
            }
        }
    }
}
