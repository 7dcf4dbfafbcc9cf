/*
 * Supplies parts of the main screen and the licence pane. KdsMainTopBarActions adds the
 * scheduled-orders button and refresh. ActivatedDetails lays out an activated licence inside a
 * card column, and LicensePaneBody picks the licence card for the current LicenseState. State
 * comes in through State and MutableState holders, so reading .value here subscribes these
 * functions to recomposition. The deactivate-dialog flag is only set here and is read by its
 * owner.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bellaria.ockds.license.LicenseInfo
import com.bellaria.ockds.license.LicenseService
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.ui.settings.AccentAmber
import com.bellaria.ockds.ui.settings.AccentGreen
import com.bellaria.ockds.ui.settings.AccentLicense
import com.bellaria.ockds.ui.settings.ActivatedContent
import com.bellaria.ockds.ui.settings.ActivationForm
import com.bellaria.ockds.ui.settings.KeyValueRow
import com.bellaria.ockds.ui.settings.LockedContent
import com.bellaria.ockds.ui.settings.SettingsCard
import com.bellaria.ockds.ui.settings.activateLicensePane
import com.bellaria.ockds.data.model.OcposOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top-bar actions: the scheduled-orders count (hidden when none wait), which opens their sheet, and refresh. */
@Composable
fun RowScope.KdsMainTopBarActions(
    scheduledOrders: List<OcposOrder>,
    model: KdsViewModel,
    onShowScheduled: () -> Unit,
    actionsEnabled: State<Boolean>,
) {
        // The button is left out entirely when the list is empty. Otherwise scheduledOrdersBadge
        // builds its content from the list.
        if (scheduledOrders.isNotEmpty()) {
            TextButton(onClick = onShowScheduled, content = scheduledOrdersBadge(scheduledOrders))
        }
        // The enabled flag is read from its State here, so a change enables or disables the button
        // without new arguments.
        IconButton(onClick = { model.refresh() }, enabled = actionsEnabled.value) {
            Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
        }
}

/** Body of the activated licence card: notice, masked key, details, services and Deactivate. */
@Composable
fun ColumnScope.ActivatedDetails(
    notice: String?,
    info: LicenseInfo,
    showDeactivateDialog: MutableState<Boolean>,
    deviceId: String,
) {
        if (notice != null) {
            Text(notice, color = AccentAmber, style = MaterialTheme.typography.bodySmall)
        }
        var keyDisplay = info.keyCode
        val lastValidatedAtMillis = info.lastValidatedAtMillis
        // Mask all but the last four key characters and regroup them in blocks of four.
        val strippedKey = keyDisplay.filter { it != '-' }
        if (strippedKey.length > 4) {
            // Only the last four characters stay visible, then the result is regrouped by four.
            // "ABCD-EFGH-IJKL" becomes 12 characters, which shows as "••••-••••-IJKL". A key of
            // four characters or fewer is shown unmasked, with its dashes.
            val maskedKey = "\u2022".repeat(strippedKey.length - 4) + strippedKey.takeLast(4)
            // chunked(4) splits from the start, so a length not divisible by four splits the
            // visible part. A ten-character key ABCDEFGHIJ becomes "••••••GHIJ" and shows as
            // "••••-••GH-IJ".
            keyDisplay = maskedKey.chunked(4).joinToString("-")
        }
        KeyValueRow("License Key", keyDisplay)
        // A null device type is shown as "KDS".
        KeyValueRow("Device Type", info.deviceType ?: "KDS")
        val storeId = info.storeId
        // The Store row appears only when there is a store id. A name without an id shows nothing.
        if (storeId != null) {
            // A null or blank store name falls back to "Store " plus the id.
            val storeNameDisplay = info.storeName?.takeIf { !it.isBlank() } ?: ("Store " + storeId)
            KeyValueRow("Store", storeNameDisplay)
        }
        KeyValueRow("Device ID", deviceId)
        val expiresMillis = info.expiresAtMillis
        // The Expires row is left out when the licence has no expiry time.
        if (expiresMillis != null) {
            // Locale.US fixes the month names regardless of device locale. The time zone is still
            // the device default.
            val expiresFmt = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(expiresMillis))
            KeyValueRow("Expires", expiresFmt)
        }
        // A last-validated time of zero or less counts as never verified, and the row is hidden.
        if (lastValidatedAtMillis > 0L) {
            // Same US month names and device-default time zone as the expiry date, with a 12-hour
            // clock and AM/PM.
            val verifiedFmt = SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US).format(Date(lastValidatedAtMillis))
            KeyValueRow("Last Verified", verifiedFmt)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
        Text(
            "Available Services",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        for (service in LicenseService.entries) {
            // A null feature map or a missing entry counts as not permitted, so every service is
            // still listed.
            val isPermitted = info.features?.get(service.rawValue) ?: false
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Permitted services get a green filled check. The others get a plain circle at 35
                // percent alpha of onSurfaceVariant.
                val serviceIcon = if (isPermitted) Icons.Filled.CheckCircle else Icons.Filled.Circle
                val serviceIconColor = if (isPermitted) {
                    AccentGreen
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                }
                Icon(serviceIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = serviceIconColor)
                // The row text joins label and full name with an em dash, as "KDS — Kitchen
                // Display System".
                val serviceText = "${service.label} \u2014 ${service.fullName}"
                val serviceTextColor = if (isPermitted) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(serviceText, color = serviceTextColor, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The button only sets the caller-owned flag to true. The confirmation dialog and the
        // deactivation happen wherever that flag is read.
        OutlinedButton(
            onClick = { showDeactivateDialog.value = true },
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("Deactivate")
        }
    }

/** Body of the licence pane, by licence state. */
@Composable
fun ColumnScope.LicensePaneBody(
    scope: CoroutineScope,
    model: KdsViewModel,
    deviceId: State<String>,
    licenseState: State<LicenseState>,
) {
        // The state is read once into a val, so smart casts give each branch its info, daysLeft or
        // reason.
        when (val state = licenseState.value) {
            is LicenseState.Checking -> {
                SettingsCard("License", Icons.Filled.Key, AccentLicense) {
                    CircularProgressIndicator()
                }
            }
            is LicenseState.Valid -> {
                // A valid license shows no notice. Only the grace period passes one.
                ActivatedContent(state.info, deviceId.value, null, model::deactivateLicense)
            }
            is LicenseState.GracePeriod -> {
                // daysLeft is inserted as it is: 3 gives "Offline mode — re-verification required
                // within 3 day(s)".
                val notice = "Offline mode \u2014 re-verification required within " + state.daysLeft + " day(s)"
                ActivatedContent(state.info, deviceId.value, notice, model::deactivateLicense)
            }
            is LicenseState.Locked -> {
                // From a locked licence the card offers both a recheck and a deactivation.
                LockedContent(state.reason, deviceId.value, model::recheckLicense, model::deactivateLicense)
            }
            is LicenseState.NotActivated -> {
                // Activation runs in a coroutine on the given scope, so the button callback
                // returns without waiting for it.
                ActivationForm(
                    deviceId.value,
                    model.deviceName.value,
                    { keyCode, deviceName, onResult ->
                        scope.launch { activateLicensePane(model, deviceName, keyCode, onResult) }
                    },
                )
            }
        }
    }
