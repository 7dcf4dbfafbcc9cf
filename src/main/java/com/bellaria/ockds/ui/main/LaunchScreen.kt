package com.bellaria.ockds.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Alpha byte 0xFF makes the colour fully opaque; the remaining bytes are the RGB channels.
 */
val BrandNavy = Color(0xFF1C2C4D)

/**
 * The app's launch surface: a brand-navy field filling the whole screen.
 */
@Composable
fun LaunchScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = BrandNavy) { }
}
