package com.bellaria.ockds.ui.settings

import androidx.compose.runtime.MutableState

/** Selects the Device section when the device name is blank. */
fun selectDeviceSectionIfNameBlank(isNameBlank: Boolean, selected: MutableState<SettingsSection>) {
    // A non-blank name leaves the current selection unchanged.
    if (isNameBlank) selected.value = SettingsSection.DEVICE
}
