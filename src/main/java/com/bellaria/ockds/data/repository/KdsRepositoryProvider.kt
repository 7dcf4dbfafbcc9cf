/*
 * Acts as a lazy string supplier that reads its value fresh on every call: id 0 gives the device
 * id, id 1 the device name, and any other id the API base URL from the connection prefs.
 */
package com.bellaria.ockds.data.repository

/**
 * Supplies values lazily to KdsLicenseManager, chosen by valueId.
 */
class KdsRepositoryProvider(private val repository: KdsRepository, private val valueId: Int) : () -> String {

    override fun invoke(): String {
        when (valueId) {
            0 ->  {
                return repository.settings.deviceId.value
            }
            1 ->  {
                return repository.settings.deviceName.value
            }
            else ->  {
                // A missing or blank entry falls back to the default URL.
                return repository.connection.prefs
                    .getString("ocpos.aws.baseURL", null)?.ifBlank { null } ?: "https://api.kds.example"
            }
        }
    }
}
