/*
 * Confirms adding a key: it sets the dialog flag, clears any earlier error, then calls onSave with
 * the formatted key, the device name and an AddKeyResultHandler that onSave can report the outcome
 * to.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.runtime.MutableState

class AddKeyConfirmAction(
    private val onSave: (String, String, (String?) -> Unit) -> Unit,
    private val showDialog: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val licenseKey: MutableState<String>,
    private val deviceName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showDialog.value = true
        errorMessage.value = null
        onSave(licenseKey.value.formatKey(), deviceName.value, AddKeyResultHandler(showDialog, errorMessage, licenseKey))
    }
}
