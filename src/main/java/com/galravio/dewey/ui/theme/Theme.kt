package com.galravio.dewey.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galravio.dewey.store.Prefs

/**
 * Theme constants: the accent, the per-class colour list, type tokens, and
 * appearance selection.
 */
object Theme {
    /** Accent hex of the default palette, light column. */
    val accentHex: String get() = Palette.dew.hex("accent", false)

    /** Class palette. */
    val classColors: List<String> = listOf(
        "#1D5EA8", "#23794A", "#6A4BA8", "#A8324A",
        "#9A5B0C", "#16707A", "#5E6670", "#8A4B1D",
    )

    fun classColor(index: Int, dark: Boolean): Color {
        // floorMod wraps any index, including negatives, into range: with 8 colours, -1 picks
        // index 7 and 9 picks index 1.
        val hex = hex(classColors[Math.floorMod(index, classColors.size)])
        return if (dark) darkAccent(hex) else hex
    }

    // The per-class colour stripe reuses classColors — one palette governs every
    // per-class hue.
    fun spineColor(index: Int): Color =
        hex(classColors[Math.floorMod(index, classColors.size)])

    /** Type tokens. */
    val largeTitle = TextStyle(fontSize = 34.sp, lineHeight = 41.sp, fontWeight = FontWeight.Bold)
    val title = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
    val headline = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)
    val subhead = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
    val footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)

    /** Serif variants of the title styles. */
    val display = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 41.sp, fontFamily = FontFamily.Serif)
    val displaySmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp, fontFamily = FontFamily.Serif)
    val callNumber = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp, fontFamily = FontFamily.Serif)

    /** Small ribbon tag style. */
    val ribbon = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 0.4.sp,
    )

    /** Monospaced small text. */
    val code = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace)

    object Space {
        val xs: Dp = 4.dp
        val s: Dp = 8.dp
        val m: Dp = 12.dp
        val l: Dp = 16.dp
        val xl: Dp = 24.dp
    }

    object Radius {
        val tag: Dp = 6.dp
        val card: Dp = 14.dp
    }

    /** In-app appearance override; default "system". */
    val appearance: String get() = Prefs.string(APPEARANCE_KEY) ?: "system"

    /**
     * Stored values "light" and "dark" force a mode. Any other value, or none, follows the system
     * setting.
     */
    const val APPEARANCE_KEY = "appearance"

    /** Parses a `#RRGGBB` or `#AARRGGBB` string. */
    fun hex(s: String): Color = Color(android.graphics.Color.parseColor(s))

    /** Lightens an accent for use in dark mode. */
    fun darkAccent(c: Color): Color {
        val hsv = FloatArray(3)
        // HSVToColor returns an opaque colour, so any alpha on the input is dropped.
        android.graphics.Color.colorToHSV(c.toArgb(), hsv)
        // Keeps the hue but cuts saturation to 60% and forces full brightness. For #1D5EA8,
        // saturation drops from about 0.83 to 0.50 and value rises from about 0.66 to 1.0.
        hsv[1] *= 0.6f
        hsv[2] = 1.0f
        return Color(android.graphics.Color.HSVToColor(hsv))
    }
}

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
        catalogRule = Theme.hex(if (dark) "#D9706B" else "#C94B4B"),
        catalogLine = Theme.hex(if (dark) "#2E4258" else "#C9DDF0"),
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
