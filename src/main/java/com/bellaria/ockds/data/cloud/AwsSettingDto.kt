/*
 * Serializable setting entry whose store and value fields default to null when missing.
 */
package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class AwsSettingDto(
    val setting_key: String = "",
    val store_id: String? = null,
    val setting_value: AwsStoreKdsSettings? = null
)
