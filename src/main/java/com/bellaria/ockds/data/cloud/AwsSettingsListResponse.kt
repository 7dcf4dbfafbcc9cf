/*
 * Serializable wrapper for a list of settings, decoded as empty when the field is absent.
 */
package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class AwsSettingsListResponse(
    val settings: List<AwsSettingDto> = emptyList()
)
