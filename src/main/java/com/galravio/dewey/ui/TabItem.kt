package com.galravio.dewey.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file; equality compares title and icon.
 */
private data class TabItem(val title: String, val icon: ImageVector)
