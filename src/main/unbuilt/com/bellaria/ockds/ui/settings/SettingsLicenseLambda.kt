/*
 * Connects the settings UI to license work and to the store line of the connection pane. The first
 * two classes turn an activation request (key, device name, error callback) into a coroutine on
 * the supplied scope, so the caller returns at once and the work runs inside
 * LicensePaneLaunchBlock with the view model. The third reads the current license state and store
 * id and shows one of three layouts: an activation prompt, a store row, or a missing-store error.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.bellaria.ockds.license.LicenseInfo
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.license.LicenseState.GracePeriod
import com.bellaria.ockds.license.LicenseState.Valid
import com.bellaria.ockds.ui.main.KdsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function3

class SettingsLicenseLambda(
    private val scope: CoroutineScope,
    private val viewModel: KdsViewModel
) : Function3<
    String,
    String,
    Function1<@ParameterName(name = "error") String?, Unit>,
    Unit> {

    override fun invoke(
        key: String,
        deviceName: String,
        onError: Function1<@ParameterName(name = "error") String?, Unit>
    ) {
        // The block takes deviceName before key, the reverse of this method's parameter order, and
        // the last argument here is 0.
        scope.launch(block = LicensePaneLaunchBlock(viewModel, deviceName, key, onError, null, 0))
    }
}

class SettingsLicenseLambda2(
    private val scope: CoroutineScope,
    private val viewModel: KdsViewModel
) : Function3<
    String,
    String,
    Function1<@ParameterName(name = "error") String?, Unit>,
    Unit> {

    override fun invoke(
        key: String,
        deviceName: String,
        onError: Function1<@ParameterName(name = "error") String?, Unit>
    ) {
        // Same launch as in SettingsLicenseLambda, except that the last argument passed to the
        // block is 1.
        scope.launch(block = LicensePaneLaunchBlock(viewModel, deviceName, key, onError, null, 1))
    }
}

class SettingsLicenseLambda3(
    private val licenseState: State<LicenseState>,
    private val storeId: State<String>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    2136680723,
                    changed,
                    -1,
                    "com.bellaria.ockds.ui.settings.ConnectionPane.<anonymous>.<anonymous> (SettingsScreen.kt:547)"
                )
            }
            // Only Valid and GracePeriod carry a LicenseInfo; every other state yields null and
            // leads to the activation prompt.
            val info: LicenseInfo? = when (val license = licenseState.value) {
                is Valid -> license.info
                is GracePeriod -> license.info
                else -> null
            }
            if (info == null) {
                composer.startReplaceableGroup(355815414)
                HelperText(
                    text = "Activate a license key to link this KDS to its store.",
                    isError = false,
                    composer,
                    6,
                    2
                )
                composer.endReplaceableGroup()
            } else if (storeId.value.length > 0) {
                composer.startReplaceableGroup(-1854510344)
                // Example: if storeName is blank and storeId is "abcdef123456", the label is
                // "Store abcdef12"; an id of eight or fewer characters is used whole.
                val storeName = info.storeName
                // A blank store name falls back to a label built from the store id
                val label = if (storeName != null && !storeName.isBlank()) {
                    storeName
                } else {
                    "Store " + storeId.value.take(8)
                }
                KeyValueRow(
                    label = "Store",
                    value = label,
                    composer,
                    6
                )
                HelperText(
                    text = "Set automatically from your license key.",
                    isError = false,
                    composer,
                    6,
                    2
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(355828726)
                HelperText(
                    text = "This license key has no store assigned. Assign a store to the key in the admin console, then reopen the app.",
                    isError = true,
                    composer,
                    0x36,
                    0
                )
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
