package com.galravio.dewey.ui.tour

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

@Composable
private fun MarkingCard() {
    // hw holds three states: 0 not done, 1 done but not handed in, 2 turned in. It lives only in
    // remember, so it starts at 0 whenever the card enters composition again.
    var hw by remember {
        mutableIntStateOf(
            0,
        )
    }
    // Kept apart from hw so the test row changes independently of the homework row.
    var studied by remember { mutableStateOf(false) }
    CardLayout(
        title = "Marking work",
        lede = "Try it: tap a circle, then Turn in.",
        art = {
            Row(
                modifier =
                    Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // homework — two deliberate marks
                Icon(
                    when (hw) {
                        // Within this icon, the tap below toggles 0 and 1; from 2 it also drops to
                        // 0, since every nonzero value maps to 0. The description names the action
                        // a tap will take.
                        0 -> Icons.Outlined.Circle
                        1 -> Icons.Filled.CheckCircle
                        else -> Icons.Filled.Verified
                    },
                    if (hw == 0) "Mark done" else "Mark not done",
                    modifier =
                        Modifier
                            .size(
                                28.dp,
                            ).clip(
                                CircleShape,
                            ).clickable { hw = if (hw == 0) 1 else 0 },
                    tint = if (hw == 0) C.tertiary else if (hw == 1) C.accent else C.good,
                )
                Spacer(Modifier.width(Theme.Space.m))
                // weight(1f) lets the text column take the leftover width, which pushes the pill
                // to the row's end.
                Column(Modifier.weight(1f)) {
                    Text("Enzyme lab report", color = C.text, style = Theme.body)
                    Text(
                        if (hw == 0) "HW · due tomorrow" else if (hw == 1) "Done · not handed in yet" else "Turned in · not on Schoology",
                        color = if (hw == 2) C.good else C.secondary,
                        style = Theme.footnote,
                    )
                }
                // Turn in jumps straight to 2 from either 0 or 1, so marking done first is
                // optional; Undo returns to 0, not 1.
                if (hw < 2) Pill("Turn in", green = true) { hw = 2 } else Pill("Undo") { hw = 0 }
            }
            HorizontalDivider(
                color = C.divider,
                modifier = Modifier.padding(vertical = Theme.Space.m),
            )
            // test — mark studied
            Row(
                modifier =
                    Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A plain two-state toggle; as above, the description names the action rather than
                // the current state.
                Icon(
                    if (studied) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    if (studied) "Mark not studied" else "Mark studied",
                    modifier =
                        Modifier
                            .size(
                                28.dp,
                            ).clip(
                                CircleShape,
                            ).clickable { studied = !studied },
                    tint = if (studied) C.accent else C.tertiary,
                )
                Spacer(Modifier.width(Theme.Space.m))
                Column(Modifier.weight(1f)) {
                    Text("Unit 3 test", color = C.text, style = Theme.body)
                    Text(
                        if (studied) "Studied · no night-before reminder" else "TEST · Friday · not studied",
                        color = C.secondary,
                        style = Theme.footnote,
                    )
                }
            }
        },
        details = {},
    )
}
