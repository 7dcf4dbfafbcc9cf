/*
 * Serializable order line carrying quantity, price, memo, modifier items and a completion flag.
 */
package com.bellaria.ockds.data.model

import com.bellaria.ockds.util.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Decoding requires id, label, qty and price; the other fields take their defaults when absent.
 */
@Serializable
data class OcposOrderItem(
    val id: String,
    val label: String,
    val qty: Int,

    @Serializable(with = BigDecimalSerializer::class)
    val price: BigDecimal,

    val memo: String = "",
    val modifierItems: List<OcposModifierItem> = emptyList(),
    val isCompleted: Boolean = false
)
