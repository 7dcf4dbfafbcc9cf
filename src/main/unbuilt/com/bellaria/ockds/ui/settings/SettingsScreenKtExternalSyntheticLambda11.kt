/*
 * Calls one of two settings composables again with the arguments captured at construction. classId
 * 0 calls DeviceSettingsPane, and any other value calls ActivationForm. The stored callback is
 * cast to the matching function type, so a mismatched callback throws here.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Shared recomposition lambda; [classId] 0 restarts DeviceSettingsPane,
 * anything else restarts ActivationForm.
 */
class `SettingsScreenKt$$ExternalSyntheticLambda11`(
    @JvmField val first: String,
    @JvmField val second: String,
    @JvmField val callback: Function<*>,
    @JvmField val changed: Int,
    @JvmField val classId: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val onChange = callback as Function1<*, *>
                val composer = p1 as Composer
                // The captured mask is reused with bit 0 set and passed through updateChangedFlags
                // before the composable is called again.
                SettingsScreenKt.DeviceSettingsPane(first, second, onChange, composer,
                        updateChangedFlags(changed or 1))
            }
            else -> {
                val onSubmit = callback as Function3<*, *, *, *>
                val composer = p1 as Composer
                SettingsScreenKt.ActivationForm(first, second, onSubmit, composer,
                        updateChangedFlags(changed or 1))
            }
        }
        return Unit
    }
}
