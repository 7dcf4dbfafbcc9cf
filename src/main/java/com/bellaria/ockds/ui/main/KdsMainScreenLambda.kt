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
import androidx.compose.runtime.Composer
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor picks the body through classId and stores its captures in arg0..arg3; each body
 * casts those slots back, so slot order must match the casts.
 */
class KdsMainScreenLambda private constructor(
    private val classId: Int,
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
) : Function3<Any?, Any?, Any?, Any?> {

    constructor(
        stores: List<*>,
        model: KdsViewModel,
        activeStoreId: MutableState<String?>,
        actionsEnabled: State<Boolean>,
    ) : this(0, stores, model, activeStoreId, actionsEnabled)

    /**
     * deviceId and showDeactivateDialog are stored in swapped order, because activatedContent
     * reads the dialog flag from arg2 and the id from arg3.
     */
    constructor(
        notice: String?,
        info: LicenseInfo,
        deviceId: String,
        showDeactivateDialog: MutableState<Boolean>,
    ) : this(1, notice, info, showDeactivateDialog, deviceId)

    /**
     * Slots are reordered to scope, model, deviceId, licenseState to match the casts in
     * licensePane.
     */
    constructor(
        model: KdsViewModel,
        scope: CoroutineScope,
        licenseState: State<LicenseState>,
        deviceId: State<String>,
    ) : this(2, scope, model, deviceId, licenseState)

    @Suppress("UNCHECKED_CAST")
    private val topBarActions: @Composable RowScope.() -> Unit = {
        val stores = arg0 as List<*>
        val model = arg1 as KdsViewModel
        val activeStoreId = arg2 as MutableState<String?>
        val actionsEnabled = arg3 as State<Boolean>
        if (stores.isNotEmpty()) {
            // Clearing the active store returns to the all-stores view. The button is hidden when
            // there are no stores.
            TextButton(onClick = { activeStoreId.value = null }) {
                Text(text = "${stores.size} stores")
            }
        }
        IconButton(onClick = { model.refresh() }, enabled = actionsEnabled.value) {
            Icon(Icons.Filled.Refresh, contentDescription = null)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val activatedContent: @Composable ColumnScope.() -> Unit = {
        val notice = arg0 as String?
        val info = arg1 as LicenseInfo
        val showDeactivateDialog = arg2 as MutableState<Boolean>
        val deviceId = arg3 as String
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
            keyDisplay = maskedKey.chunked(4).joinToString("-")
        }
        KeyValueRow("License Key", keyDisplay)
        KeyValueRow("Device Type", info.deviceType ?: "KDS")
        val storeId = info.storeId
        if (storeId != null) {
            // A null or blank store name falls back to "Store " plus the id.
            val storeNameDisplay = info.storeName?.takeIf { !it.isBlank() } ?: ("Store " + storeId)
            KeyValueRow("Store", storeNameDisplay)
        }
        KeyValueRow("Device ID", deviceId)
        val expiresMillis = info.expiresAtMillis
        if (expiresMillis != null) {
            // Locale.US fixes the month names regardless of device locale. The time zone is still
            // the device default.
            val expiresFmt = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(expiresMillis.toLong()))
            KeyValueRow("Expires", expiresFmt)
        }
        if (lastValidatedAtMillis > 0L) {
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
                val serviceIcon = if (isPermitted) Icons.Filled.CheckCircle else Icons.Filled.Circle
                val serviceIconColor = if (isPermitted) {
                    AccentGreen
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                }
                Icon(serviceIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = serviceIconColor)
                val serviceText = "${service.label} \u2014 ${service.fullName}"
                val serviceTextColor = if (isPermitted) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(serviceText, color = serviceTextColor, style = MaterialTheme.typography.bodyMedium)
            }
        }
        OutlinedButton(
            onClick = { showDeactivateDialog.value = true },
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("Deactivate")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val licensePane: @Composable ColumnScope.() -> Unit = {
        val scope = arg0 as CoroutineScope
        val model = arg1 as KdsViewModel
        val deviceId = arg2 as State<String>
        val licenseState = arg3 as State<LicenseState>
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
                val notice = "Offline mode \u2014 re-verification required within " + state.daysLeft + " day(s)"
                ActivatedContent(state.info, deviceId.value, notice, model::deactivateLicense)
            }
            is LicenseState.Locked -> {
                LockedContent(state.reason, deviceId.value, model::recheckLicense, model::deactivateLicense)
            }
            is LicenseState.NotActivated -> {
                // Activation runs in a coroutine on the given scope, so the button callback
                // returns without waiting for it.
                ActivationForm(
                    deviceId.value,
                    model.deviceName.value,
                    { keyCode, deviceName, storeId ->
                        scope.launch { model.activateLicense(keyCode, deviceName, storeId) }
                    },
                )
            }
        }
    }

    // Composable lambdas take the composer and their change flags as trailing arguments at runtime.
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // A composable lambda receives the composer and its change flags as extra arguments after
        // the receiver. The flags are passed through unchanged.
        val composer = p2 as Composer
        val changed = p3 as Int
        when (classId) {
            0 -> (topBarActions as (RowScope, Composer, Int) -> Unit)(p1 as RowScope, composer, changed)
            1 -> (activatedContent as (ColumnScope, Composer, Int) -> Unit)(p1 as ColumnScope, composer, changed)
            else -> (licensePane as (ColumnScope, Composer, Int) -> Unit)(p1 as ColumnScope, composer, changed)
        }
        return Unit
    }
}
