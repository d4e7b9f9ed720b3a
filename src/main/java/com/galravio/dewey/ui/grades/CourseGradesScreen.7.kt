package com.galravio.dewey.ui.grades

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galravio.dewey.ui.theme.Theme
import com.galravio.dewey.ui.theme.C

// MARK: - Marker

@Composable
private fun Marker(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // No content description: the text beside the icon already says it.
        Icon(icon, null, Modifier.size(12.dp), tint = C.accent)
        Spacer(Modifier.width(3.dp))
        Text(text, color = C.accent, style = Theme.caption)
    }
}

// MARK: - Score input

/**
 * Numeric input boxed like the stat tags: card surface + hairline border, thicker accent ring
 * when [changed]. Only digits and '.' are passed on to [onChange].
 */
@Composable
fun ScoreBox(
    value: String,
    placeholder: String,
    changed: Boolean,
    width: Int = 58,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    // One shape for both background and border so the ring follows the fill's corners.
    val shape = RoundedCornerShape(Theme.Radius.tag)
    // Background and border come before padding so the padding falls inside the drawn box.
    Box(modifier = modifier
        .width(width.dp)
        .background(C.card, shape)
        .border(if (changed) 1.5.dp else 1.dp, if (changed) C.accent else C.border, shape)
        .padding(horizontal = 4.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder shown only when empty — BasicTextField has no placeholder param.
        // Centered + same body style as the text below so it sits inside the box.
        if (value.isEmpty()) {
            // Drawn before the field, so in the Box the field sits on top of it.
            Text(placeholder, color = C.tertiary,
                style = Theme.body.copy(textAlign = TextAlign.Center))
        }
        // Filtering here also covers paste and hardware keys, which the Decimal keyboard hint does
        // not stop; "9a.5" reaches onChange as "9.5". The field shows only [value], so text
        // appears only once the caller stores it. Keyed on onChange so the wrapper is rebuilt only
        // when the callback changes.
        BasicTextField(value, remember(onChange) { { v: String -> onChange(v.filter { it.isDigit() || it == '.' }) } }, enabled = true,
            singleLine = true, textStyle = Theme.body.copy(color = C.text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(C.accent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth())
    }
}
