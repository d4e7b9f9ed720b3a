package com.galravio.dewey.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// ── Reusable pieces ───────────────────────────────────────────────────────────

@Composable
private fun Point(icon: ImageVector, title: String, detail: String) {
    // Top alignment keeps the icon level with the title when the detail wraps onto more lines.
    Row(horizontalArrangement = Arrangement.spacedBy(Theme.Space.m), verticalAlignment = Alignment.Top) {
        // The icon is decorative and the title beside it carries the meaning, so screen readers
        // skip it.
        Icon(imageVector = icon, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = C.accent)
        // Weight takes the rest of the row, so long text wraps instead of pushing past the edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = title, color = C.text,
                style = Theme.subhead.copy(fontWeight = FontWeight.SemiBold))
            Text(text = detail, color = C.secondary, style = Theme.footnote)
        }
    }
}

@Composable
private fun Pill(text: String, green: Boolean = false, onClick: (() -> Unit)? = null) {
    // The modifier is a var so clickable can be added only when onClick is given.
    var m = Modifier
        .clip(CircleShape)
        .background(if (green) C.goodSoft else C.accentSoft)
    val style = Theme.footnote.copy(fontWeight = FontWeight.SemiBold)
    // Text colour follows the same green flag as the background.
    val color = if (green) C.good else C.accent
    // Clickable comes after clip and background, so the ripple stays inside the circle. It comes
    // before padding, so the padded area is part of the touch target. Without onClick the pill is
    // a plain label.
    if (onClick != null) m = m.clickable(onClick = onClick)
    Text(text = text, modifier = m.padding(horizontal = 11.dp, vertical = 5.dp),
        color = color, style = style)
}

// ── The cards ─────────────────────────────────────────────────────────────────

@Composable
private fun WelcomeCard() {
    CardLayout(
        title = "Welcome to Dewey",
        lede = "Your Schoology, easier to read: what's due, your grades and your classes in one place.",
        art = {
            // App-icon tile as the card's artwork.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(Theme.Radius.card))
                    .background(C.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.AutoStories, contentDescription = null,
                    modifier = Modifier.size(30.dp), tint = C.accent,
                )
            }
        },
        details = {
            Point(Icons.AutoMirrored.Filled.Assignment, "Everything due in one list",
                "Sort by date, in your schedule, or grouped by class.")
            Point(Icons.Filled.Schedule, "One glance at the deadline",
                "Days left for far-off ones, hours or less for what's close.")
            Point(Icons.Filled.Star, "The grade between you and an A",
                "Each class shows what the next bracket needs.")
        },
    )
}
