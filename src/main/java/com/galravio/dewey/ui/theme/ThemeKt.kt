@file:JvmName("ThemeKt")

package com.galravio.dewey.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

import com.galravio.dewey.store.Prefs

/**
 * The two-mode palette, resolved from a [Palette] so the skin is swappable.
 * The default is [Palette.dew].
 */
fun colors(dark: Boolean, palette: Palette = Palette.dew): DeweyColors {
    // Every name must be in Palette.NAMES, or the lookup indexes -1 and throws. Theme.hex throws
    // on a malformed token.
    fun p(name: String) = Theme.hex(palette.hex(name, dark))
    val accent = p("accent")
    return DeweyColors(
        dark = dark,
        accent = accent,
        accentSoft = accent.copy(alpha = 0.11f),
        background = p("background"),
        card = p("card"),
        border = p("border"),
        divider = p("divider"),
        text = p("text"),
        secondary = p("secondary"),
        tertiary = p("tertiary"),
        late = p("late"),
        lateSoft = p("lateSoft"),
        good = p("good"),
        goodSoft = p("goodSoft"),
        tagSoft = p("tagSoft"),
        onAccent = Theme.hex(if (dark) "#101418" else "#FFFFFF"),
        peer = Theme.hex(if (dark) "#D9706B" else "#C94B4B"),
        now = Theme.hex(if (dark) "#2E4258" else "#C9DDF0"),
    )
}

/**
 * Without a DeweyTheme above, C resolves to the light dew palette. Because the local is static, a
 * new value recomposes the whole provided subtree.
 */
val LocalColors = staticCompositionLocalOf { colors(false) }

/** The active palette; resolve colours in Compose as `C.background`, `C.text`, … */
val C: DeweyColors @Composable get() = LocalColors.current

/**
 * Wraps content in the Dewey theme. Resolves light/dark from the
 * [Theme.appearance] override and the system setting, provides [LocalColors],
 * and maps onto a Material3 scheme so the stock components (dialogs, pickers,
 * buttons) inherit the same accent and surfaces.
 */
@Composable
fun DeweyTheme(content: @Composable () -> Unit) {
    Prefs.revision.intValue // Read the reactive revision so flipping the override recomposes.
    val appearance = Theme.appearance
    // Unknown stored values fall through to the system setting, the same as "system".
    val dark = when (appearance) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val c = colors(dark)
    // Copying from the stock scheme for the mode keeps Material defaults for every role not
    // overridden below.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = c.accent,
        onPrimary = c.onAccent,
        secondaryContainer = c.accentSoft,
        onSecondaryContainer = c.accent,
        background = c.background,
        onBackground = c.text,
        surface = c.card,
        onSurface = c.text,
        surfaceVariant = c.tagSoft,
        onSurfaceVariant = c.secondary,
        error = c.late,
        outline = c.border,
        outlineVariant = c.divider,
        surfaceContainer = c.card,
        surfaceContainerHigh = c.card,
        surfaceContainerLow = c.background,
    )
    // MaterialTheme sits inside the provider, so custom C lookups and stock components resolve
    // from the same palette instance.
    CompositionLocalProvider(LocalColors provides c) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
