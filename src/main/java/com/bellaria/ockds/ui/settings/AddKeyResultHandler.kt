package com.bellaria.ockds.ui.settings

import androidx.compose.runtime.MutableState

class AddKeyResultHandler(
    private val showDialog: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val licenseKey: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(err: String?) {
        showDialog.value = false
        errorMessage.value = err
        // The key is cleared only on success, so after an error it stays for correction.
        if (err == null) licenseKey.value = ""
    }
}
