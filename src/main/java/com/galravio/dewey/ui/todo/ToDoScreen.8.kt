package com.galravio.dewey.ui.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.store.DayFilter
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.ui.DropShape
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C
import java.util.Date

// One tile for overdue items, then one tile per day of the coming week.
@Composable
fun WeekStrip(
    items: List<ItemState>,
    now: Date,
    selected: DayFilter?,
    onSelect: (DayFilter?) -> Unit,
) {
    // Eight tiles: Late first, then Day(k) for k = 0..6, where k counts days from today.
    val filters: List<DayFilter> = listOf(DayFilter.Late) + (0..6).map { DayFilter.Day(it) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        filters.forEach { f ->
            val its = items.filter { f.matches(it, now) }.sortedBy { if (it.isExam) 0 else 1 }
            val on = selected == f
            val isLate = f == DayFilter.Late
            val isToday = f == DayFilter.Day(0)
            // Late gets no date. Day(k) is midnight today plus k days, so k = 2 on a Monday gives
            // Wednesday.
            val date = (f as? DayFilter.Day)?.let { Fmt.addDays(Fmt.startOfDay(now), it.k) }
            val label = if (isLate) "Late"
                else if (isToday) "Today"
                else Fmt.weekday(date!!)
            // The Late tile has no date to show, so it shows its item count instead.
            val number = date?.let { Fmt.dayNumber(it) } ?: its.size.toString()
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Theme.Radius.card))
                    // Tapping the selected tile clears the filter
                    .clickable { onSelect(if (on) null else f) }
                    .padding(vertical = 4.dp)
                    .semantics {
                        // Reads like "Today, 1 item" or "Late, 3 items, overdue". The overdue
                        // suffix is added only when the Late tile has items.
                        contentDescription = "$label, ${its.size} ${if (its.size == 1) "item" else "items"}" +
                            if (isLate && its.isNotEmpty()) ", overdue" else ""
                        this.selected = on
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Weekday label
                Text(
                    text = label,
                    style = Theme.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = if (isLate) C.late else if (isToday) C.accent else C.secondary,
                    maxLines = 1,
                )
                // Day number (item count for Late) in a drop-shaped pill when selected
                Box(
                    modifier = Modifier
                        .size(width = 34.dp, height = 36.dp)
                        .let {
                            // The pill is painted only for the selected tile, so unselected tiles
                            // stay unfilled.
                            if (on) it.background(
                                if (isLate) C.late else C.accent,
                                DropShape,
                            ) else it
                        },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Text(
                        text = number,
                        style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold),
                        color = when {
                            // Selected text sits on the filled pill, so it uses the on-accent
                            // colour.
                            on -> C.onAccent
                            isLate -> C.late
                            else -> C.text
                        },
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                }
                Dots(its, false)
            }
        }
    }
}
