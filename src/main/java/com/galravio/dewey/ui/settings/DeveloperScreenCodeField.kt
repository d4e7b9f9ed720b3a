package com.galravio.dewey.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

@Composable
internal fun DeveloperScreenCodeField(args: MutableState<String>) {
    // Every keystroke goes straight into the shared args state unvalidated. A later pick from the
    // op menu overwrites it.
    BasicTextField(
        value = args.value,
        onValueChange = { args.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = Theme.code.copy(color = C.text),
        cursorBrush = SolidColor(C.accent)
    )
}
