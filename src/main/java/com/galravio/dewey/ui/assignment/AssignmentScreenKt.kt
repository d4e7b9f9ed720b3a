package com.galravio.dewey.ui.assignment

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galravio.dewey.engine.Assignment
import com.galravio.dewey.store.Fmt
import com.galravio.dewey.store.ItemState
import com.galravio.dewey.store.TodoLogic
import com.galravio.dewey.ui.model
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme
import java.util.Date

/**
 * The marker-card face: two lines, an overline above a big verdict, read aloud as
 * the stamp's spoken sentence.
 */
@Composable
private fun DueStamp(s: Stamp, tilt: Boolean, modifier: Modifier = Modifier) {
    // One shape for clip and border keeps the wash and stroke on the same corners.
    val shape = RoundedCornerShape(Theme.Radius.tag)
    Column(
        modifier = modifier
            // Tilt is decorative.
            .rotate(if (tilt) -7f else 0f)
            // Opaque, then a quiet wash over it.
            .clip(shape)
            .background(C.card)
            .background(s.color.copy(alpha = .08f))
            .border(2.5.dp, s.color, shape) // border before padding = the stroke never squeezes the text.
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clearAndSetSemantics { contentDescription = s.spoken },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            s.top,
            color = s.color,
            maxLines = 1,
            style = Theme.caption.copy(fontWeight = FontWeight.Black, letterSpacing = 1.4.sp),
        )
        Text(
            s.main,
            color = s.color,
            maxLines = 1,
            style = Theme.title.copy(fontWeight = FontWeight.Black, letterSpacing = 0.4.sp),
        )
    }
}

/**
 * The status stamp for an assignment. Null when there is nothing to say: not submitted,
 * not marked turned in, and no due date.
 */
@Composable
private fun stamp(kind: Kind, a: Assignment, item: ItemState?, due: Date?): Stamp? {
    val appModel = model
    // && binds tighter than ||, so either a finished dropbox or a quiz whose state is "submitted"
    // counts.
    val submitted =
        kind is Kind.Dropbox && kind.done || kind == Kind.Quiz && a.quiz?.state == "submitted"
    // Order sets precedence: a Schoology submission outranks a manual turned-in mark, and both
    // outrank any due date.
    if (submitted) return Stamp("SCHOOLOGY", "SUBMITTED", C.good, "Submitted on Schoology")
    if (item?.turnedIn == true) return Stamp("MARKED", "TURNED IN", C.good, "Marked turned in")
    if (due == null) return null
    val t = TodoLogic
    // With no item state this is false, so lateness is shown by default.
    val unbreakable = item?.run { !appModel.showsLate(this) } ?: false
    val days = t.daysLate(due)
    // A null day count from daysLate is treated as not late and gets the plain accent due stamp.
    return if (unbreakable || days == null) {
        Stamp("DUE", Fmt.short(due).uppercase(), C.accent, "Due ${Fmt.header(due)}")
    } else {
        val main = when (days) {
            // Zero days late reads just "LATE", with no count.
            0 -> "LATE"
            1 -> "1 DAY LATE"
            else -> "$days DAYS LATE"
        }
        // Spoken form reuses the verdict in lower case, e.g. "Due …, 3 days late".
        Stamp("DUE ${Fmt.short(due).uppercase()}", main, C.late, "Due ${Fmt.header(due)}, ${main.lowercase()}")
    }
}

private fun place(k: Kind): String = when (k) {
    is Kind.Dropbox -> "Dropbox"
    Kind.Quiz -> "On Schoology"
    Kind.Google -> "Google"
    // The host alone.
    is Kind.Outside -> k.url?.let { Uri.parse(it).host?.removePrefix("www.") } ?: "Outside Schoology"
    Kind.Unknown -> "Checking…"
}
