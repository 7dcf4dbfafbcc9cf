/*
 * Serializable titled group of order items; every field has a default, so an empty object decodes.
 */
package com.bellaria.ockds.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OcposOrderSection(
    val id: String = "",
    val title: String = "",
    val items: List<OcposOrderItem> = emptyList()
)
