package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable

/** 注文一覧の応答全体 */
@Serializable
internal data class AwsOrderListResponse(
    val orders: List<AwsOrderDto> = emptyList(),
    val server_time: String? = null
)
