package com.bellaria.ockds.ui.settings

import com.bellaria.ockds.ui.main.KdsViewModel

/**
 * Stores the trimmed device name, then activates the licence with [key].
 * Reports the failure message, or null on success.
 */
suspend fun activateLicensePane(
    model: KdsViewModel,
    name: String,
    key: String,
    onResult: (failureMessage: String?) -> Unit,
) {
    // The name is stored before activation and is kept even when activation fails.
    model.setDeviceName(name.trim())
    // Success gives null; a failure passes its exception message.
    onResult(model.activateLicense(key).exceptionOrNull()?.message)
}
