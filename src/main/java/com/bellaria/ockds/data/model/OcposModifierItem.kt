/*
 * Serializable modifier entry whose BigDecimal price goes through a custom serializer, defaulting
 * to zero, with quantity defaulting to one.
 */
package com.bellaria.ockds.data.model

import com.bellaria.ockds.util.BigDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class OcposModifierItem(
    val label: String,
    @Serializable(with = BigDecimalSerializer::class)
    val price: BigDecimal = BigDecimal.ZERO,
    val qty: Int = 1
)
