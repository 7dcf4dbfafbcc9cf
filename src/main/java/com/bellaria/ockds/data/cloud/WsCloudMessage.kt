/*
 * Describes a serializable message made of a required cmd string and optional order-related
 * fields.
 */
package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every field except cmd defaults to null, so input without those keys still decodes.
 */
@Serializable
data class WsCloudMessage(
    val cmd: String,
    val order: AwsOrderDto? = null,
    val order_id: String? = null,
    val order_status: String? = null,
    val order_item_id: String? = null,
    val is_completed: Boolean? = null
)
