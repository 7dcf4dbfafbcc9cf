/*
 * Lists the three theme choices, each with the string kept for it.
 */
package com.bellaria.ockds.ui.theme

/** The app's theme choice; [rawValue] is what SettingsStore saves. */
enum class Appearance(val rawValue: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark"),
}
