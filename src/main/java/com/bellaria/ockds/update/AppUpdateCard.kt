/*
 * Renders a settings card whose status text, button label, enabled flag and click action are all
 * derived from AppUpdater.state, so the card redraws as that state changes. A click dispatches by
 * state: it launches download, retry or check on the composition's coroutine scope, or calls
 * install directly. When install returns false, a local flag opens a dialog that links to the
 * per-app install-permission settings page on API 26 and above.
 */
package com.bellaria.ockds.update

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellaria.ockds.update.AppUpdater.State.Available
import com.bellaria.ockds.update.AppUpdater.State.Checking
import com.bellaria.ockds.update.AppUpdater.State.Downloading
import com.bellaria.ockds.update.AppUpdater.State.Error
import com.bellaria.ockds.update.AppUpdater.State.Idle
import com.bellaria.ockds.update.AppUpdater.State.ReadyToInstall
import com.bellaria.ockds.update.AppUpdater.State.UpToDate
import kotlinx.coroutines.launch

/**
 * Software-Update card for the Settings screen. Driven entirely by
 * AppUpdater's observable state.
 */
@Composable
fun AppUpdateCard(modifier: Modifier = Modifier) {
    // Used both for AppUpdater.install and for starting the settings activity from the dialog.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Read once per composition; every value below comes from this one snapshot, so the text,
    // label, enabled flag and action always agree.
    val state = AppUpdater.state

    // Toggled when the user tries to install but unknown-sources isn't
    // granted — opens a small explainer dialog asking them to enable it.
    val unknownSourcesNeeded = remember { mutableStateOf(false) }

    // ── Derived presentation ────────────────────────────────────────────────
    val statusLine = when (val s = state) {
        is Idle -> "Tap Check to look for a newer version."
        is Checking -> "Checking for updates…"
        is UpToDate -> "You're on the latest version."
        is Available -> "Version ${s.manifest.versionName} is available." +
            s.manifest.notes.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        is Downloading -> "Downloading ${s.manifest.versionName}… ${(s.progress * 100).toInt()}%"
        is ReadyToInstall -> "Version ${s.manifest.versionName} is ready to install."
        is Error -> s.message
    }

    // Idle and UpToDate share "Check" because both fall into the else branch of onCtaClick, which
    // calls check.
    val primaryCta = when (state) {
        is Idle, is UpToDate -> "Check"
        is Checking -> "Checking…"
        is Available -> "Download"
        is Downloading -> "Downloading…"
        is ReadyToInstall -> "Install"
        is Error -> "Retry"
    }

    // Checking and Downloading would also reach that else branch and call check, so the button is
    // disabled in those states to stop a second operation from starting alongside the running one.
    val ctaEnabled = state !is Checking && state !is Downloading

    // The lambda is keyed on state so it is rebuilt on each state change; without that key it
    // would keep the state it first captured and dispatch a stale action.
    val onCtaClick: () -> Unit = remember(state, scope, ctx) {
        {
            // The else branch covers Idle and UpToDate, and also Checking and Downloading, which
            // are only reachable if the button is enabled.
            when (val s = state) {
                is Available     -> scope.launch { AppUpdater.download() }
                is ReadyToInstall -> {
                    // Install is called synchronously, not launched, and any false result is
                    // treated as missing unknown-sources permission.
                    if (!AppUpdater.install(ctx)) unknownSourcesNeeded.value = true
                }
                is Error         -> scope.launch { AppUpdater.retry(s) }
                else             -> scope.launch { AppUpdater.check() }
            }
        }
    }

    // ── Card UI ─────────────────────────────────────────────────────────────
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "SOFTWARE UPDATE",
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                color = MaterialTheme.colorScheme.primary,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A weight of 1f gives the text column whatever width the button leaves, so long
                // release notes wrap instead of pushing the button off the card.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "Version ${AppUpdater.installedVersionName}",
                        fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    )
                    // When the Available manifest has non-blank notes, this holds two lines: the
                    // version line, then the notes.
                    Text(
                        statusLine,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    )
                }
                Button(
                    onClick = onCtaClick,
                    enabled = ctaEnabled,
                ) { Text(primaryCta) }
            }

            // The smart cast to Downloading makes progress readable. It is a fraction, so 0.42
            // draws a bar at 42 percent and the status line reads "42%".
            if (state is Downloading) {
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // ── Unknown-sources explainer ───────────────────────────────────────────
    if (unknownSourcesNeeded.value) {
        // Both the dismiss and cancel paths clear the flag; otherwise the dialog would reappear on
        // every recomposition.
        AlertDialog(
            onDismissRequest = { unknownSourcesNeeded.value = false },
            confirmButton = {
                TextButton(onClick = {
                    unknownSourcesNeeded.value = false
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // The package URI opens this app's own entry, and FLAG_ACTIVITY_NEW_TASK
                        // allows the start even when ctx is not an activity. On devices below API
                        // 26 this action does not exist, so the button only closes the dialog.
                        val intent = android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:${AppUpdater.appContext.packageName}"),
                        ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        // If no activity handles the intent, the failure is logged instead of
                        // crashing the settings screen.
                        runCatching { ctx.startActivity(intent) }
                            .onFailure { Log.e("AppUpdater", "open install-permission settings failed", it) }
                    }
                }) { Text("Open Settings") }
            },
            dismissButton = {
                TextButton(onClick = { unknownSourcesNeeded.value = false }) { Text("Cancel") }
            },
            title = { Text("Allow installs from this source") },
            text = {
                Text(
                    "To install the update, OCPOS needs permission to install apps. " +
                        "Tap Open Settings, enable \"Allow from this source\", then return " +
                        "to OCPOS and tap Install again."
                )
            },
        )
    }
}
