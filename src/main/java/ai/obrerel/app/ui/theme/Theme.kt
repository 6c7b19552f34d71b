/*
 * Builds one fixed dark Material 3 theme: a color scheme mapped from ThemeColors and a set of text
 * styles, which ObrerelTheme hands to MaterialTheme for all content it wraps. Any color role or
 * text style not set here keeps the Material 3 default.
 */
package ai.obrerel.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles left out here, such as secondary and tertiary, keep the darkColorScheme defaults rather
 * than ThemeColors values.
 */
private val scheme = darkColorScheme(
    primary = ThemeColors.accent,
    onPrimary = ThemeColors.accentInk,
    background = ThemeColors.ground,
    onBackground = ThemeColors.ink,
    // surface and surfaceVariant share the Panel color.
    surface = ThemeColors.panel,
    onSurface = ThemeColors.ink,
    surfaceVariant = ThemeColors.panel,
    onSurfaceVariant = ThemeColors.dim,
    error = ThemeColors.red,
    outline = ThemeColors.line,
)

// Monospace for small labels, sans-serif for headings and body text.
private val typography = Typography(
    displaySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        letterSpacing = (-0.5).sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        letterSpacing = (-0.2).sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 13.5.sp,
        lineHeight = 20.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 11.sp,
        letterSpacing = 0.8.sp,
    ),
)

/**
 * UI must be wrapped in this for MaterialTheme.colorScheme and MaterialTheme.typography to return
 * these values.
 */
@Composable
fun ObrerelTheme(content: @Composable () -> Unit) {
    // The result is not used; the dark scheme is always applied.
    isSystemInDarkTheme()
    // Both values are file-level vals, so every recomposition passes the same instances.
    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
        content = content,
    )
}
