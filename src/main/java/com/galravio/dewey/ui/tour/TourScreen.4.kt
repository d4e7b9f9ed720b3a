package com.galravio.dewey.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// Shows the five tabs of the app with their icons, names and short descriptions.
@Composable private fun PlacesCard() {
    // Each row's tile colour comes from its position in this list, so reordering the entries also
    // changes which colour each tab gets.
    val tabs = listOf(
        Triple(Icons.AutoMirrored.Outlined.FormatListBulleted, "To Do", "Everything due, by class. Start here."),
        Triple(Icons.Outlined.BarChart, "Grades", "Every class's letter, new scores, what-if."),
        Triple(Icons.Outlined.Inbox, "Inbox", "Messages from teachers, school updates, new materials and grades."),
        Triple(Icons.Outlined.GridView, "Classes", "Your classes on a shelf: materials, files, search."),
        Triple(Icons.Outlined.Language, "Schoology", "The full website, for anything else.")
    )
    CardLayout(
        title = "Where everything is",
        lede = "Five tabs along the bottom.",
        art = {
            tabs.forEachIndexed { i, (icon, label, blurb) ->
                if (i > 0) HorizontalDivider(color = C.divider)
                // The divider goes before every row except the first, so lines appear only between
                // rows and never above or below the list.
                Row(Modifier.fillMaxWidth().padding(vertical = Theme.Space.s), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(Theme.Radius.tag))
                            .background(Theme.spineColor(i)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is decorative here because the label beside it is read aloud,
                        // so a description would make screen readers announce each tab twice.
                        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                    Spacer(Modifier.width(Theme.Space.m))
                    // Weight takes the width left after the tile and spacer, so long descriptions
                    // wrap inside the row instead of pushing past the card edge.
                    Column(Modifier.weight(1f)) {
                        Text(label, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
                        Text(blurb, style = Theme.footnote, color = C.secondary)
                    }
                }
            }
        },
        details = {}
    )
}
