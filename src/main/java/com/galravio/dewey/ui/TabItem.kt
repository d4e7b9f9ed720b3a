package com.galravio.dewey.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One bottom-bar tab; equality compares title and icon.
 */
data class TabItem(val title: String, val icon: ImageVector)
