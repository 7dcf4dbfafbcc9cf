/*
 * Holds one order and its items as a kotlinx.serialization record whose snake_case property names
 * serve directly as the serialized keys.
 */
package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable

/**
 * Only order_id must be present for decoding to succeed; every other absent key becomes null.
 */
@Serializable
data class AwsOrderDto(
    val order_id: String,
    val store_id: String? = null,
    val order_type: String? = null,
    val order_status: String? = null,
    val order_date: String? = null,
    val table_number: String? = null,
    val customer_name: String? = null,
    val order_number: String? = null,
    val memo: String? = null,
    val channel: String? = null,
    val provider_id: String? = null,
    val provider_name: String? = null,
    val provider_asap: Boolean? = null,
    val scheduled_for: String? = null,
    val default_prep_time: Int? = null,
    val items: List<AwsOrderItemDto>? = null
)
