/*
 * Holds one activated license's tenant, store, expiry and feature data as a serializable value.
 */
package com.bellaria.ockds.license

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; keyCode, tenantId and dataSchema must be
 * present.
 */
@Serializable
data class LicenseInfo(
    val keyCode: String,
    val tenantId: String,
    val tenantName: String? = null,
    val dataSchema: String,
    val deviceType: String? = null,
    val expiresAtMillis: Long? = null,
    val lastValidatedAtMillis: Long = 0,
    val features: Map<String, Boolean>? = null,
    val terminalCode: String? = null,
    val storeId: String? = null,
    val storeName: String? = null,
)
