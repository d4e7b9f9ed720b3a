package com.galravio.dewey.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's color palette, for light or dark mode. */
data class DeweyColors(
    val dark: Boolean,
    val accent: Color,
    val accentSoft: Color,
    val background: Color,
    val card: Color,
    val border: Color,
    val divider: Color,
    val text: Color,
    val secondary: Color,
    val tertiary: Color,
    val late: Color,
    val lateSoft: Color,
    val good: Color,
    val goodSoft: Color,
    val tagSoft: Color,
    val onAccent: Color,
    val catalogRule: Color,
    val catalogLine: Color,
)
