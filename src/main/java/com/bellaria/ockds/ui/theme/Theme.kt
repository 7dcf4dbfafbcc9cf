/*
 * Maps the saved Appearance to either a light or a dark Material 3 colour scheme and applies it to
 * the content. After each composition, AndroidKdsTheme also sets the window's status bar to the
 * chosen background and switches the bar icons between light and dark to match.
 */
package com.bellaria.ockds.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsControllerCompat

// ── 라이트 팔레트 ──
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF1A73E8),
    onPrimary = Color.White,
    secondary = Color(0xFF34A853),
    onSecondary = Color.White,
    tertiary = Color(0xFFE65100),
    background = Color(0xFFF5F5F7),
    surface = Color.White,
    onSurface = Color(0xFF1B1B1F),
    error = Color(0xFFD93025),
)

// ── 다크 팔레트 ──
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Color(0xFF002F6C),
    secondary = Color(0xFF81C995),
    onSecondary = Color(0xFF003912),
    tertiary = Color(0xFFFFB270),
    background = Color(0xFF0F1115),
    surface = Color(0xFF1B1F25),
    onSurface = Color(0xFFE1E1E6),
    error = Color(0xFFF28B82),
)

/**
 * Wrap the whole UI in this. appearance is read on every recomposition, so a new value switches
 * the palette and the status bar together.
 */
@Composable
fun AndroidKdsTheme(
    appearance: Appearance,
    content: @Composable () -> Unit,
) {
    // SYSTEM follows the device's dark-mode setting and is re-read when that setting changes and
    // this recomposes.
    val darkTheme = when (appearance) {
        Appearance.SYSTEM -> isSystemInDarkTheme()
        Appearance.LIGHT -> false
        Appearance.DARK -> true
    }

    // Roles that the two palettes leave unset take the Material 3 defaults of lightColorScheme or
    // darkColorScheme.
    val colorScheme = if (darkTheme) DarkColors else LightColors

    val view = LocalView.current
    // Previews have no Activity behind the view, so the cast below would throw there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colour follows theme
        // switches.
        SideEffect {
            // The window is reached through the view's context, which must be an Activity here.
            val window = (view.context as Activity).window
            // The bar takes the palette's background, so on the light palette it is light and
            // needs the dark icons set below.
            window.statusBarColor = colorScheme.background.toArgb()
            val insetsController = WindowInsetsControllerCompat(window, view)
            // Dark icons only on the light palette; on the dark background they would be
            // unreadable.
            insetsController.isAppearanceLightStatusBars = !darkTheme
        }
    }

    // Only colorScheme is overridden; typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}
