package com.galravio.dewey.ui.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.AppModel
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

// Row of selectable progress chips that lets the user pick a progress state for a task.
@Composable
fun ProgressChips(
    current: AppModel.Progress, isExam: Boolean, onPick: (AppModel.Progress) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (p in AppModel.Progress.entries) {
            val selected = p == current
            // Both whens are exhaustive, so a new Progress value will not compile until it has a
            // tint and a title here; chips appear in enum declaration order.
            val tint = when (p) {
                AppModel.Progress.TURNED_IN -> C.good
                AppModel.Progress.DONE -> C.accent
                AppModel.Progress.TODO -> C.secondary
            }
            val title = when (p) {
                AppModel.Progress.TURNED_IN -> "Turned in"
                AppModel.Progress.DONE -> if (isExam) "Studied" else "Done"
                AppModel.Progress.TODO -> if (isExam) "Not studied" else "To do"
            }
            // weight(1f) gives every chip an equal share of the row, and maxLines = 1 keeps labels
            // to one line.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(if (selected) tint else tint.copy(alpha = 0.10f))
                    .border(1.dp, tint.copy(alpha = if (selected) 0f else 0.35f), CircleShape)
                    .clickable(role = Role.RadioButton) { onPick(p) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (selected) {
                    val icon: ImageVector =
                        if (p == AppModel.Progress.TURNED_IN) Icons.Filled.Verified
                        else Icons.Outlined.Check
                    // contentDescription is null because the Text label already names the state.
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = C.onAccent
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    title,
                    color = if (selected) C.onAccent else tint,
                    maxLines = 1,
                    style = Theme.footnote.copy(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
                    )
                )
            }
        }
    }
}
