/*
 * Draws the license activation form inside a column: a key field, a device name field with helper
 * text, the device id, an error line when one is set, and an activate button. The two fields read
 * licenseKey and deviceName, and remembered callbacks write back through those same MutableState
 * holders. activationError and isActivating are read on every run to mark the key field, show the
 * error and enable the button. The click handler is also built from onActivate and those holders,
 * so the form and the handler work on the same state.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bellaria.ockds.MainActivityLambda2
import com.bellaria.ockds.ui.main.KdsMainScreenLambda22
import com.bellaria.ockds.ui.main.KdsMainScreenLambda9
import kotlin.jvm.functions.Function3

class ActivationFormLambda(
    private val deviceId: String,
    private val canActivate: Boolean,
    private val onActivate: Function3<String, String, Function1<String?, Unit>, Unit>,
    private val licenseKey: MutableState<String>,
    private val activationError: MutableState<String?>,
    private val deviceName: MutableState<String>,
    private val isActivating: MutableState<Boolean>
) : Function3<
    ColumnScope,
    Composer,
    Int,
    Unit> {

    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // The body is skipped only when the changed flags report nothing new and the composer
        // allows skipping; skipToGroupEnd then keeps the fields and button that were emitted
        // before.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    778833803,
                    changed,
                    -1,
                    "com.bellaria.ockds.ui.settings.ActivationForm.<anonymous> (SettingsScreen.kt:644)"
                )
            }
            val keyInput = licenseKey.value
            // Upper-case letters, no autocorrect and an ASCII keyboard shape how the key is typed;
            // KeyVisualTransformation below changes only how the text is displayed, not
            // licenseKey.value.
            val keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrect = false,
                keyboardType = KeyboardType.Ascii
            )
            // Any non-null activationError marks the key field as in error; the same value is also
            // shown as text further down.
            val isError = activationError.value != null

            composer.startReplaceableGroup(-1633490746)
            var keyChange = composer.rememberedValue()
            // On first composition rememberedValue returns Composer.Empty, so the callback is
            // built once and stored. Later passes reuse that instance, which keeps onValueChange
            // identical so the text field is not recomposed just because of a new lambda.
            if (keyChange === Composer.Empty) {
                keyChange = KdsMainScreenLambda22(2, licenseKey, activationError)
                composer.updateRememberedValue(keyChange)
            }
            @Suppress("UNCHECKED_CAST")
            val onKeyChange = keyChange as Function1<String, Unit>
            composer.endReplaceableGroup()

            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = keyInput,
                onValueChange = onKeyChange,
                label = SettingsFieldLabels.licenseKey,
                isError = isError,
                visualTransformation = KeyVisualTransformation,
                keyboardOptions = keyboardOptions,
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            composer.startReplaceableGroup(5004770)
            var nameChange = composer.rememberedValue()
            // Built once like the key callback; with no changed() check, it is never rebuilt while
            // this group stays composed.
            if (nameChange === Composer.Empty) {
                nameChange = KdsMainScreenLambda9(deviceName, 1)
                composer.updateRememberedValue(nameChange)
            }
            @Suppress("UNCHECKED_CAST")
            val onNameChange = nameChange as Function1<String, Unit>
            composer.endReplaceableGroup()

            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = deviceName.value,
                onValueChange = onNameChange,
                label = SettingsFieldLabels.deviceName,
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            HelperText(
                text = "Names this device in the admin console and to other devices in the store",
                isError = false,
                composer,
                6,
                2
            )

            DeviceIdInline(composer, 0, deviceId)

            // The two branches open groups with different keys so the runtime can tell the error
            // and no-error layouts apart; when error is null, the group is empty and nothing is
            // emitted.
            val error = activationError.value
            if (error == null) {
                composer.startReplaceableGroup(825893010)
            } else {
                composer.startReplaceableGroup(825893011)
                HelperText(text = error, isError = true, composer, 0x30, 0)
            }
            composer.endReplaceableGroup()

            // Example: if canActivate is true while isActivating is true, this gives false, so the
            // button stays disabled until isActivating is cleared.
            val canSubmit = canActivate && !isActivating.value

            composer.startReplaceableGroup(-1224400529)
            // Unlike the field callbacks, the click handler is rebuilt whenever onActivate differs
            // from the instance seen last time; a change in the captured state holders alone does
            // not rebuild it.
            val activateChanged = composer.changed(onActivate)
            var click = composer.rememberedValue()
            if (activateChanged || click === Composer.Empty) {
                click = SettingsScreenLambda43(onActivate, isActivating, activationError, licenseKey, deviceName)
                composer.updateRememberedValue(click)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = click as Function0<Unit>
            composer.endReplaceableGroup()

            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = onClick,
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
                content = composableLambda(
                    composer,
                    608678299,
                    true,
                    MainActivityLambda2(isActivating, 1)
                )
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
