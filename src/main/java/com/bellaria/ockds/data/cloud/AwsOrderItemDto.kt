package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 注文一覧応答の orders[] 要素。
 * modifiers は要素ごとに JsonElement で受ける。
 */
@Serializable
data class AwsOrderItemDto(
    val order_item_id: String,
    val qty: Int? = null,
    val unit_price: String? = null,                 // ★ 文字列のまま保持
    val is_completed: Boolean? = null,
    val label: String? = null,
    val memo: String? = null,
    val menu_category_id: String? = null,
    val menu_category_label: String? = null,
    val modifiers: List<JsonElement>? = null
)
