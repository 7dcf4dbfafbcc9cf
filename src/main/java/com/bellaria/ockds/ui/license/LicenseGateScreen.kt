/*
 * Lays out a centred, scrollable brand header above one license-dependent pane, all inside the
 * settings theme chosen by the view model's appearance. The license state, device id and
 * appearance are collected from the view model, so a new emission of any of them recomposes the
 * screen. User actions go back to the view model: recheck and deactivate are passed as method
 * references, and activation runs on a coroutine scope owned by this composition and reports its
 * outcome through the form's callback.
 */
package com.bellaria.ockds.ui.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.ui.main.KdsViewModel
import com.bellaria.ockds.ui.settings.ActivationForm
import com.bellaria.ockds.ui.settings.LockedContent
import com.bellaria.ockds.ui.settings.activateLicensePane
import com.bellaria.ockds.ui.theme.SettingsTheme
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Gate screen driven by [KdsViewModel.licenseState]: shows the activation form
 * while the device is not activated, the locked content while the license is
 * locked, and a progress indicator otherwise.
 */
@Composable
fun LicenseGateScreen(
    model: KdsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and reading value here makes each
    // emission trigger a recomposition.
    val licenseState = model.licenseState.collectAsStateWithLifecycle().value
    val deviceId = model.deviceId.collectAsStateWithLifecycle().value
    val appearance = model.appearance.collectAsStateWithLifecycle().value
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // includes an activation still in progress.
    val scope = rememberCoroutineScope()

    SettingsTheme(appearance) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The width cap keeps the form narrow on wide displays. Padding comes after
                // verticalScroll, so it scrolls with the content instead of framing the viewport.
                Column(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "OCPOS KDS",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Kitchen Display System",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                    // Because licenseState is a local val, the Locked branch can smart-cast it and
                    // read reason directly.
                    when (licenseState) {
                        is LicenseState.Locked -> LockedContent(
                            reason = licenseState.reason,
                            deviceId = deviceId,
                            onRecheck = model::recheckLicense,
                            onDeactivate = model::deactivateLicense,
                        )
                        is LicenseState.NotActivated -> ActivationForm(
                            deviceId = deviceId,
                            deviceName = model.deviceName.value,
                            onActivate = { key, name, onResult ->
                                scope.launch { activateLicensePane(model, name, key, onResult) }
                            },
                        )
                        else -> CircularProgressIndicator()
                    }
                }
            }
        }
    }
}
