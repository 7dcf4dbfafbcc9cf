/*
 * Builds the settings dialog's content: a rounded, elevated surface sized by a
 * fraction-and-maximum modifier chain, with the settings screen inside. That screen's dismiss
 * callback closes the dialog by setting showSettings to false.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellaria.ockds.ui.settings.SettingsScreen

fun dialogContent(
    model: KdsViewModel,
    showSettings: MutableState<Boolean>,
): @Composable () -> Unit = {
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.85f)
            .fillMaxHeight(0.9f)
            .widthIn(max = 840.dp)
            .heightIn(max = 720.dp),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.background,
        shadowElevation = 8.dp,
    ) {
        // remember keeps one onDismiss lambda across recompositions of this content, so
        // SettingsScreen gets the same instance each time.
        val onDismiss: () -> Unit = remember { { showSettings.value = false } }
        SettingsScreen(model, onDismiss)
    }
}
