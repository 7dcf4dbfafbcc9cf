/*
 * Builds the device information card of the device settings pane. With classId 0 the body draws
 * the card with its title, a tablet icon and the device accent, and passes a new instance of this
 * class with classId 1 as the card's content. Any other classId draws that content: an outlined
 * text field bound to deviceNameState, a helper line that changes with isError, a faint divider,
 * and a read-only Device ID row with its own helper line. Here the composer is the second argument
 * and the change mask the third.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tablet
import androidx.compose.material3.DividerKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import com.bellaria.ockds.ui.main.`KdsMainScreenKt$$ExternalSyntheticLambda22`

/**
 * Shared lambda class; [classId] selects which body runs:
 * 0 is the device information card, anything else is the card's content.
 */
class `SettingsScreenKt$$ExternalSyntheticLambda10`(
    @JvmField val deviceNameState: MutableState<*>,
    @JvmField val onValueChange: Function1<*, *>,
    @JvmField val isError: Boolean,
    @JvmField val deviceId: String,
    @JvmField val classId: Int
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = p2 as Composer
                val changed = p3 as Int
                // The mask is tested on bits 0x11 and skips only when the result is exactly 16.
                // For example, changed = 16 gives 16, so the body is skipped while the composer is
                // skipping; changed = 17 gives 17, so it runs.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(-1941256985, changed, -1,
                                "com.bellaria.ockds.ui.settings.DeviceSettingsPane.<anonymous> (SettingsScreen.kt:497)")
                    }
                    // The content lambda is keyed 308082035, the same key the other branch traces
                    // under, and receives all four fields unchanged.
                    SettingsScreenKt.SettingsCard_T042LqI("Device Information",
                            Icons.Filled.Tablet, SettingsScreenKt.AccentDevice, null,
                            ComposableLambdaKt.composableLambda(composer, 308082035, true,
                            `SettingsScreenKt$$ExternalSyntheticLambda10`(deviceNameState, onValueChange, isError, deviceId, 1)),
                            composer, 24966, 8)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
            else -> {
                val composer = p2 as Composer
                val changed = p3 as Int
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(308082035, changed, -1,
                                "com.bellaria.ockds.ui.settings.DeviceSettingsPane.<anonymous>.<anonymous> (SettingsScreen.kt:498)")
                    }
                    val state: State<*> = deviceNameState
                    // The state must hold a String, otherwise this cast throws.
                    val value = state.value as String
                    val shape: RoundedCornerShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12.0f))
                    // ImeAction Done makes the keyboard's action key show Done for this
                    // single-line field.
                    val options = KeyboardOptions(0, false, 0,
                            ImeAction.Companion.getDone_eUduSuo(), null, 23, null)
                    val modifier = SizeKt.`fillMaxWidth$default`(Modifier, 0.0f, 1, null)
                    composer.startReplaceableGroup(-1633490746)
                    // The change handler is rebuilt only when the state object or onValueChange
                    // changes, or when nothing is stored yet. This keeps the text field's callback
                    // stable across recompositions.
                    val stateChanged = composer.changed(state)
                    val function = onValueChange
                    val invalid = stateChanged or composer.changed(function)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered == Composer.Empty) {
                        remembered = `KdsMainScreenKt$$ExternalSyntheticLambda22`(1, function, state)
                        composer.updateRememberedValue(remembered)
                    }
                    val onChange = remembered as Function1<*, *>
                    composer.endReplaceableGroup()
                    val label: ComposableLambda = `ComposableSingletons$SettingsScreenKt`.`_lambda$_57730919`
                    val error = isError
                    // isError is passed to the field, so an empty name is drawn in the error style
                    // alongside the red helper text below.
                    OutlinedTextFieldKt.OutlinedTextField(value, onChange, modifier, false, false, null, label,
                            null, null, null, null, null, null, error, null, options, null, true, 0, 0, null, shape,
                            null, composer, 1573248, 12779520, 0, 6119352)
                    // With an error the helper shows the required-field message in error style;
                    // otherwise it explains what the name is used for.
                    SettingsScreenKt.HelperText(if (error) "Device Name is required."
                            else "Other devices on the network recognize this device by this name.", error, composer, 0,
                            0)
                    // The divider uses outlineVariant at 60 percent alpha, so it is lighter than
                    // the one under the app bar.
                    DividerKt.HorizontalDivider_9IZ8Weo(null, 0.0f,
                            Color.`copy_wmQWz5c$default`(MaterialTheme.getColorScheme(composer,
                            MaterialTheme.`$stable`).getOutlineVariant_0d7_KjU(), 0.6f, 0.0f, 0.0f, 0.0f, 14, null),
                            composer, 0, 3)
                    val id = deviceId
                    // A blank id, such as an empty string or only spaces, is shown as a dash so
                    // the row is never empty.
                    SettingsScreenKt.KeyValueRow("Device ID", if (id.isBlank()) "\u2013" else id, composer, 6)
                    SettingsScreenKt.HelperText("A unique identifier used to recognize this device across the network.",
                            false, composer, 6, 2)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
        }
        return Unit
    }
}
