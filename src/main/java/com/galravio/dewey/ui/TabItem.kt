/*
 * Describes the bottom-bar tabs as title and icon pairs, and fixes their order in one top-level
 * list.
 */
package com.galravio.dewey.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Language
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One bottom-bar tab; equality compares title and icon.
 */
data class TabItem(val title: String, val icon: ImageVector)

/**
 * Indices follow the written order, To Do at 0 through Schoology at 4, so reordering entries
 * shifts every index; the auto-mirrored icon flips in right-to-left layouts.
 */
val tabs = listOf(
    TabItem("To Do", Icons.AutoMirrored.Outlined.FormatListBulleted),
    TabItem("Grades", Icons.Outlined.BarChart),
    TabItem("Inbox", Icons.Outlined.Inbox),
    TabItem("Classes", Icons.Outlined.GridView),
    TabItem("Schoology", Icons.Outlined.Language),
)
