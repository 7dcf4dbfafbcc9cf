/*
 * The main screen's top app bar. A coloured dot and status text report the connection. The actions
 * row holds the scheduled-orders and refresh buttons, then the settings button. The dot follows
 * the connected parameter and the text follows the view model's connectionStatus flow, so each
 * updates from its own source.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import com.bellaria.ockds.data.model.KdsOrder

/** KdsMainScreen 的 topBar：置中標題列（連線狀態），背景為 colorScheme.background */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KdsMainTopBar(
    connected: Boolean,
    orders: List<KdsOrder>,
    model: KdsViewModel,
    onShowSettingsDialog: () -> Unit,
    onShowScheduledSheet: () -> Unit,
) {
    // Collected with lifecycle awareness, so collection pauses while the lifecycle is below
    // STARTED.
    val connectionStatus = model.connectionStatus.collectAsStateWithLifecycle()
        CenterAlignedTopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot is green when connected and red otherwise. contentDescription gives
                    // screen readers the same state the colour shows.
                    Icon(
                        Icons.Filled.Circle,
                        contentDescription = if (connected) "Connected" else "Disconnected",
                        modifier = Modifier.size(12.dp),
                        tint = if (connected) Color(0xFF34A853) else Color(0xFFD93025),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("OCPOS KDS", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Text(connectionStatus.value, style = MaterialTheme.typography.bodySmall)
                }
            },
            actions = {
                KdsMainTopBarActions(orders, model, onShowScheduledSheet, rememberUpdatedState(true))
                IconButton(onClick = onShowSettingsDialog) {
                    Icon(Icons.Filled.Settings, contentDescription = "Settings")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
}
