package com.bellaria.ockds.data.model

import com.bellaria.ockds.util.IsoInstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

// KDS order model.

@Serializable
data class OcposOrder(
    val orderId: String = "",
    val orderNumber: String = "",
    val customerName: String = "",
    val tableNumber: String = "",
    val orderType: OcposOrderType = OcposOrderType.QUICK,
    val orderStatus: OcposOrderStatus = OcposOrderStatus.RECEIVED,
    @Serializable(with = IsoInstantSerializer::class)
    val orderDate: Instant = Instant.now(),
    val items: List<OcposOrderSection> = emptyList(),
    // Third-party delivery stamp. Null/blank = a house order; when set,
    // the order came from a delivery platform identified by this id/name pair.
    val deliveryProviderId: String? = null,
    val deliveryProviderName: String? = null,
    // Whole-order modifiers. Unspecified fields fall back to these defaults.
    val orderMemo: String = "",
    val isAsap: Boolean = true,
    @Serializable(with = IsoInstantSerializer::class)
    val scheduledFor: Instant? = null,
    // Fallback prep time in minutes, used when an item carries no prep time.
    // Null/non-positive = unspecified.
    val defaultPrepTime: Int? = null,
) {
    /**
     * The display-only prep start: [scheduledFor] minus the prep window.
     * Prep window = [prepTime] (minutes) when > 0, else [defaultPrepTime].
     *
     *  - scheduledFor null      → null
     *  - no positive prep window → scheduledFor
     *  - otherwise              → scheduledFor − window × 60s
     */
    fun prepStartAt(prepTime: Int): Instant? {
        val promise = scheduledFor ?: return null
        val window = when {
            // A positive item prep time always wins over defaultPrepTime. Zero or negative falls
            // through to the default.
            prepTime > 0 -> prepTime
            else -> defaultPrepTime ?: 0
        }
        // No prep window known → degrade to plain "Prep at" = scheduledFor.
        if (window <= 0) return promise
        // The 60L literal makes the multiplication Long, so a large window cannot overflow Int.
        // For example, 15 minutes moves the start 900 seconds before scheduledFor.
        return promise.minusSeconds(window * 60L)
    }

    /**
     * The third-party platform this order came from, normalized once.
     *
     *  - a house order (blank provider id) → null.
     *  - a stamped order → the trimmed provider name, else the catalog label
     *    for a known platform id, else the capitalized id; plus the catalog's
     *    container kind, "bag" when the platform is not in the catalog.
     */
    val deliveryChannel: DeliveryChannel?
        get() {
            // Trimming and lowercasing first means ids that differ only in case or surrounding
            // spaces find the same catalog entry and give the same channel id.
            val id = deliveryProviderId?.trim()?.lowercase().orEmpty()
            if (id.isEmpty()) return null
            val known = DeliveryChannel.catalog[id]
            // trimmed provider_name wins; else the catalog/capitalized label
            val trimmedName = deliveryProviderName?.trim()
            val label = when {
                // A name that is blank after trimming falls through to the catalog label.
                !trimmedName.isNullOrEmpty() -> trimmedName
                known != null -> known.first
                else -> id.replaceFirstChar { it.uppercase() }
            }
            val iconKey = known?.second ?: "bag"
            return DeliveryChannel(id, label, iconKey)
        }
}
