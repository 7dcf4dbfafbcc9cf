/*
 * Wraps settings-screen content in a Material 3 theme that uses one of two fixed color schemes.
 * LightColors and DarkColors are built once when the file loads. SettingsTheme turns the
 * Appearance choice into a dark flag and passes the matching scheme to MaterialTheme. Color roles
 * not set in either scheme keep the lightColorScheme or darkColorScheme defaults.
 */
package com.bellaria.ockds.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Fixed light color scheme for the settings screens. */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1A73E8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7E6FB),
    onPrimaryContainer = Color(0xFF0C447C),
    secondary = Color(0xFF1A73E8),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7E6FB),
    onSecondaryContainer = Color(0xFF0C447C),
    background = Color(0xFFF4F4F6),
    onBackground = Color(0xFF1B1B1F),
    surface = Color.White,
    onSurface = Color(0xFF1B1B1F),
    surfaceVariant = Color(0xFFECECEF),
    onSurfaceVariant = Color(0xFF5C5C63),
    error = Color(0xFFD93025),
    outlineVariant = Color(0xFFD9D9DE),
)

/** Fixed dark color scheme for the settings screens. */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Color(0xFF002F6C),
    primaryContainer = Color(0xFF1E3A5F),
    onPrimaryContainer = Color(0xFFD2E3FB),
    secondary = Color(0xFF8AB4F8),
    onSecondary = Color(0xFF002F6C),
    secondaryContainer = Color(0xFF1E3A5F),
    onSecondaryContainer = Color(0xFFD2E3FB),
    background = Color(0xFF111318),
    onBackground = Color(0xFFE3E3E8),
    surface = Color(0xFF1B1F25),
    onSurface = Color(0xFFE3E3E8),
    surfaceVariant = Color(0xFF2A2E35),
    onSurfaceVariant = Color(0xFFB6B8BE),
    error = Color(0xFFF28B82),
    outlineVariant = Color(0xFF3A3E45),
)

/** Renders [content] under the light or dark scheme the Appearance choice implies; System
 * follows the device's dark theme setting. */
@Composable
fun SettingsTheme(appearance: Appearance, content: @Composable () -> Unit) {
    // The when is used as a value and has no else branch, so an Appearance value it does not cover
    // stops the build until a branch is added here.
    val dark = when (appearance) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        // SYSTEM reads the device setting while composing, so it reflects whatever that setting is
        // at that time.
        Appearance.SYSTEM -> isSystemInDarkTheme()
    }
    // Only colorScheme is given, so typography and shapes come from any enclosing MaterialTheme or
    // from the library defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
