package com.bellaria.ockds.ui.theme

import androidx.compose.runtime.MutableState
import com.bellaria.ockds.ui.settings.SettingsSection

class DeviceSectionAction(
    val showDevice: Boolean,
    val onDismiss: () -> Unit,
    val state: MutableState<SettingsSection>
) : () -> Unit {
    /**
     * When showDevice is true, onDismiss is never called; only the section changes.
     */
    override fun invoke() {
        if (showDevice) {
            state.value = SettingsSection.DEVICE
        } else {
            onDismiss()
        }
    }
}
