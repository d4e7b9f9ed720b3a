/*
 * Defines a composable that draws a small bold "TEST" tag using the widget tag text color.
 */
package com.galravio.dewey.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

val tagLabel = @Composable {
    Text(
        "TEST", style = TextStyle(color = W.tagText, fontSize = 8.sp,
            fontWeight = FontWeight.Bold)
    )
}
