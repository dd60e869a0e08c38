/*
 * Defines the app's dark and light color palettes and a theme wrapper that picks one by a flag,
 * maps it onto the Material 3 color scheme and publishes it through a composition local. Shared
 * components then read colors through `palette`, so they follow whichever palette the nearest
 * MivirelTheme provides. Card, Badge and Hero draw with palette colors and fixed sizes, and the
 * RowScope helpers build icon-and-label button content.
 */
package com.mivirel.boost.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Both palettes fill the same ten roles; MivirelTheme maps ink to text on background and surface,
 * and muted to secondary text.
 */
private val darkColors = BoostColors(
    background = Color(0xFF0B0D13),
    surface = Color(0xFF161A24),
    raised = Color(0xFF242B3A),
    border = Color(0xFF485369),
    ink = Color(0xFFF0F4FA),
    muted = Color(0xFFA5B1C5),
    accent = Color(0xFF53E8AF),
    accent2 = Color(0xFF38BDF8),
    warn = Color(0xFFF2BA4C),
    danger = Color(0xFFF46363),
)

/**
 * Surface is pure white here, so a Card on the off-white background stands out mainly by its
 * border.
 */
private val lightColors = BoostColors(
    background = Color(0xFFF3F6FA),
    surface = Color.White,
    raised = Color(0xFFE7EDF4),
    border = Color(0xFFCCD6E2),
    ink = Color(0xFF172032),
    muted = Color(0xFF526276),
    accent = Color(0xFF006B48),
    accent2 = Color(0xFF005E91),
    warn = Color(0xFF825100),
    danger = Color(0xFFB3261E),
)

/**
 * Static local: a new palette recomposes the whole subtree. Outside MivirelTheme, palette falls back
 * to the dark colors.
 */
private val LocalPalette = staticCompositionLocalOf { darkColors }

/**
 * Plain lookup with no composition needed, so it can also be called outside composables.
 */
fun boostColors(dark: Boolean): BoostColors = if (dark) darkColors else lightColors

/**
 * Reads the nearest provided palette, so it works only during composition.
 */
val palette: BoostColors
    @Composable get() = LocalPalette.current

@Composable
fun MivirelTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = boostColors(darkTheme)
    // Starting from Material's default scheme means any role not overridden below, such as
    // tertiary, keeps Material's default color.
    val scheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    // In dark mode onPrimary takes the background tone, so content on primary-colored controls is
    // near-black; in light mode it is white.
    val mapped = scheme.copy(
        primary = colors.accent,
        onPrimary = if (darkTheme) colors.background else Color.White,
        secondary = colors.accent2,
        background = colors.background,
        onBackground = colors.ink,
        surface = colors.surface,
        onSurface = colors.ink,
        surfaceVariant = colors.raised,
        onSurfaceVariant = colors.muted,
        error = colors.danger,
        outline = colors.muted,
        outlineVariant = colors.border,
        surfaceContainerHigh = colors.surface,
        surfaceContainerHighest = colors.raised,
    )
    // Both the local palette and the mapped scheme come from the same darkTheme flag, so palette
    // reads and MaterialTheme colors always agree inside content.
    CompositionLocalProvider(LocalPalette provides colors) {
        MaterialTheme(colorScheme = mapped, content = content)
    }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.surface, shape)
            .border(1.dp, color?.copy(alpha = 0.5f) ?: palette.border, shape)
            .padding(18.dp),
    ) { content() }
}

@Composable
fun Badge(icon: ImageVector, tint: Color = palette.accent) {
    // The tile uses the tint at 14% alpha behind the full-strength icon; a 22dp icon centered in
    // the 40dp tile leaves 9dp on each side.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(tint.copy(alpha = 0.14f), RoundedCornerShape(AppSpacing.RadiusSm)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
    }
}

object AppSpacing {
    /**
     * Corner radius for small tiles like Badge; Card uses its own 18dp radius.
     */
    val RadiusSm = 12.dp
}

/** A screen's opening block: its picture, title and one line of text, all resource ids. */
@Composable
fun Hero(drawable: Int, title: Int, text: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(drawable), contentDescription = null, modifier = Modifier.size(48.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(stringResource(title), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(text), color = palette.muted)
        }
    }
}

/** Button content: a small icon from a drawable resource, spaced from the label after it. */
@Composable
fun RowScope.icon(drawable: Int) {
    // Call this before label inside a button's row content so the 8dp gap falls between icon and
    // text.
    Icon(painterResource(drawable), contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
}

/** Button content: the text of a string resource. */
@Composable
fun RowScope.label(string: Int) {
    // No style is given, so the text takes the style and color of the surrounding button.
    Text(stringResource(string))
}
