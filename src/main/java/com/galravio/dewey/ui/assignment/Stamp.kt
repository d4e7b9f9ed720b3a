package com.galravio.dewey.ui.assignment

import androidx.compose.ui.graphics.Color

/** The status stamp: accent colour, the two stacked lines and the spoken text. */
data class Stamp(val top: String, val main: String, val color: Color, val spoken: String)
