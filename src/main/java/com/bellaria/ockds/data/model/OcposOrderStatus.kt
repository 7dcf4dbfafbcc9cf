/*
 * Defines the order statuses with their display colours and converts them to and from the cloud's
 * wire spelling. statusWire lowercases the enum name. parseStatus strips case, outer spaces,
 * underscores and hyphens before it looks for an exact name match.
 */
package com.bellaria.ockds.data.model

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable

@Serializable
enum class OcposOrderStatus(val color: Color) {
    RECEIVED(Color(0xFF1A73E8)),
    PREPARING(Color(0xFFE65100)),
    COMPLETED(Color(0xFF34A853)),
    PICKEDUP(Color(0xFF5F6368)),
    HOLDING(Color(0xFF9334E6)),
    CANCELLED(Color(0xFFD93025)),
    PENDING(Color(0xFF80868B)),
}

/** The status as the cloud API spells it. */
fun statusWire(status: OcposOrderStatus): String = status.name.lowercase()

/** Reads a wire status (any case, `picked_up` or `pickedup`); unknown or null gives null. */
fun parseStatus(wire: String?): OcposOrderStatus? {
    // "picked_up", "Picked-Up" and " pickedup " all reduce to "PICKEDUP". The match against names
    // is exact, so any other text gives null.
    val key = wire?.trim()?.uppercase()?.replace("_", "")?.replace("-", "") ?: return null
    return OcposOrderStatus.entries.firstOrNull { it.name == key }
}

/** The same order model under the name the main screen's panes use. */
typealias KdsOrder = OcposOrder
