/*
 * Supplies the fixed sample content the tour's feature cards show. This includes mock rows of To
 * Do items and a mock grade with a what-if change, the bullet points that explain each feature,
 * and two small building blocks: a titled bullet list and a service mark tile. All the text and
 * numbers are literals; nothing here reads app state. Most of these functions emit several
 * siblings with no wrapper, so the caller's container decides how they are stacked.
 */
package com.galravio.dewey.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.theme.C
import com.galravio.dewey.ui.theme.Theme

/* The feature cards' art and details, built from TourScreen.kt's Point and Pill. */

/** One row per way work goes in, each with the button To Do shows for it. */
@Composable
internal fun TurnInArt() {
    // Each Triple is title, how the work is handed in, and the label of its button. The index
    // picks both the divider and the pill colour.
    listOf(
        Triple("Lab report", "Schoology dropbox", "Submit"),
        Triple("Worksheet", "Handed in on paper", "Turn in"),
        Triple("Unit 2 quiz", "A test: nothing to hand in", "Studied"),
    ).forEachIndexed { i, (title, how, button) ->
        if (i > 0) HorizontalDivider(color = C.divider)
        // weight(1f) gives the text column all the width the pill leaves, so long titles wrap
        // instead of pushing the pill off the row.
        Row(Modifier.fillMaxWidth().padding(vertical = Theme.Space.s), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = C.text, style = Theme.body)
                Text(how, color = C.secondary, style = Theme.footnote)
            }
            // Only the second row, the paper "Turn in" case, gets the green pill; the other two
            // use Pill's default.
            Pill(button, green = i == 1)
        }
    }
}

@Composable
internal fun turnInDetails() {
    // Three Point rows are emitted as siblings, so the caller's Column stacks them.
    Point(Icons.Outlined.CloudUpload, "Submit",
        "Opens the Schoology dropbox. Dewey says Submitted only once Schoology has it.")
    Point(Icons.Outlined.Verified, "Turn in",
        "For work handed in on paper or anywhere Schoology can't see. Undo any time.")
    Point(Icons.Outlined.School, "Tests",
        "Never turned in. Tap the circle once you've studied and the night-before reminder stops.")
}

/** A class's letter, then one score tried out in what-if. */
@Composable
internal fun GradesArt() {
    // The sample figures agree with each other: 91.4% plus the 1.6% gap gives 93.0% as the mark
    // for an A.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Chemistry H", color = C.text, style = Theme.headline)
            Text("91.4% · 1.6% from an A", color = C.secondary, style = Theme.footnote)
        }
        Text("A-", color = C.accent, style = Theme.displaySmall)
    }
    HorizontalDivider(color = C.divider, modifier = Modifier.padding(vertical = Theme.Space.m))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Lab: Flame Test", color = C.text, style = Theme.body, modifier = Modifier.weight(1f))
        // The old score is followed by the tried-out score in a pill, and the line below shows the
        // grade moving from 91.4% to 92.1%. Both are fixed text, not a computed result.
        Text("18 / 20 → ", color = C.secondary, style = Theme.footnote)
        Pill("20 / 20")
    }
    Text("What-if: 91.4% → 92.1%", color = C.good, style = Theme.footnote,
        modifier = Modifier.fillMaxWidth().padding(top = Theme.Space.s))
}

@Composable
internal fun gradesDetails() {
    // These are static descriptions only; no grade is worked out here.
    Point(Icons.Outlined.BarChart, "Your real grade first",
        "Every class's percent and letter, worked out the way your teacher's gradebook does.")
    Point(Icons.Outlined.Science, "What-if",
        "Change a score, leave one out or add a made-up test. Nothing is saved.")
    Point(Icons.Outlined.Flag, "Plan a test",
        "See the score you need on the next test to keep or reach a letter.")
}

/** A heading and a short bulleted list of plain statements. */
@Composable
internal fun ComplianceSection(title: String, items: List<String>) {
    // spacedBy puts an xs gap between the heading and each bullet. An empty list shows just the
    // heading.
    Column(verticalArrangement = Arrangement.spacedBy(Theme.Space.xs)) {
        Text(title, style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold), color = C.text)
        // The bullet is added as text, so each item is one Text that wraps on its own.
        items.forEach { Text("• $it", style = Theme.footnote, color = C.secondary) }
    }
}

/**
 * It has a single style, so the when in BrandMark has exactly one branch and stays exhaustive
 * without an else.
 */
enum class BrandMarkStyle { Solid }

/** A service's mark: its [symbol] on a tile ([BrandMarkStyle.Solid]: filled in the accent) over its [name]. */
@Composable
internal fun BrandMark(name: String, symbol: String, style: BrandMarkStyle) {
    // The style picks both the tile fill and the icon tint as a pair.
    val (fill, tint) = when (style) { BrandMarkStyle.Solid -> C.accent to C.onAccent }
    // Only this exact symbol string picks the account icon; any other value falls back to the
    // star.
    val icon = if (symbol == "person.crop.circle.fill") Icons.Filled.AccountCircle else Icons.Filled.Star
    Box(
        Modifier.size(64.dp).clip(RoundedCornerShape(Theme.Radius.card)).background(fill),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = tint) }
    // The name is a sibling of the tile, not inside it, so it appears under the tile only when the
    // caller's layout stacks them.
    Text(name, style = Theme.headline, color = C.text, modifier = Modifier.padding(top = Theme.Space.s))
}
