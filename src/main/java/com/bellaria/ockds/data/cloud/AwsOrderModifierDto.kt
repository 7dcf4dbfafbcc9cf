/*
 * Serializable order modifier whose fields all default to null when absent from input.
 */
package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class AwsOrderModifierDto(
    val label: String? = null,
    val price_adjustment: String? = null,
    val qty: Int? = null
)
