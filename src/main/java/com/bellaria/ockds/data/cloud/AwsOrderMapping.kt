/*
 * Turns decoded cloud order DTOs into the app's OcposOrder model and fills a default for each
 * missing field. parseIso reads timestamps, and parseOrderType and parseStatus normalise the wire
 * enums. toModifier accepts both plain-string and object modifiers, and toOcposOrder groups items
 * into category sections. An unknown enum text never throws here. A modifier object that cannot be
 * decoded makes the serializer throw, and the exception reaches the caller.
 */
package com.bellaria.ockds.data.cloud

import com.bellaria.ockds.data.model.OcposModifierItem
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderItem
import com.bellaria.ockds.data.model.OcposOrderSection
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.data.model.OcposOrderType
import com.bellaria.ockds.data.model.parseStatus
import com.bellaria.ockds.util.OcposJson
import java.math.BigDecimal
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** ISO-8601 text with an offset or Z → Instant; null or unreadable text gives null. */
fun parseIso(text: String?): Instant? {
    if (text.isNullOrBlank()) return null
    // Text with an offset is tried first and Instant.parse is the fallback. Text that both reject
    // gives null, not an exception.
    return runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(text) }.getOrNull()
}

/** Wire order type (`dine_in`, `drive-thru`, `QUICK_ORDER` …) → OcposOrderType; unknown gives QUICK. */
private fun parseOrderType(wire: String?): OcposOrderType {
    // Upper-casing and keeping only letters turns "dine_in", "Dine-In" and "DINEIN" into the same
    // key "DINEIN". Null wire text returns QUICK straight away.
    val key = wire?.uppercase()?.filter { it.isLetter() } ?: return OcposOrderType.QUICK
    // Matching is by prefix against the enum name with underscores removed, taking the first match
    // in declaration order. "drive-thru" becomes "DRIVETHRU" and matches DRIVE_THRU.
    // "takeout_order" becomes "TAKEOUTORDER" and matches TAKEOUT. Text that matches no prefix
    // falls back to QUICK.
    return OcposOrderType.entries.firstOrNull { key.startsWith(it.name.replace("_", "")) } ?: OcposOrderType.QUICK
}

/** A modifier is either a plain label string or an AwsOrderModifierDto object. */
private fun toModifier(element: kotlinx.serialization.json.JsonElement): OcposModifierItem? = when (element) {
    is JsonPrimitive -> element.contentOrNull?.let { OcposModifierItem(label = it) }
    is JsonObject -> OcposJson.decodeFromJsonElement(AwsOrderModifierDto.serializer(), element).let {
        // A missing label gives an empty label and a missing qty gives 1. A price_adjustment that
        // is missing or not a decimal number gives zero.
        OcposModifierItem(
            label = it.label.orEmpty(),
            price = it.price_adjustment?.toBigDecimalOrNull() ?: BigDecimal.ZERO,
            qty = it.qty ?: 1,
        )
    }
    else -> null
}

/**
 * Maps one item DTO. qty defaults to 1, price to zero when unit_price is missing or not numeric,
 * text fields to empty, and isCompleted to false. Modifiers that are neither strings nor objects
 * are dropped.
 */
fun AwsOrderItemDto.toOcposOrderItem() = OcposOrderItem(
    id = order_item_id,
    label = label.orEmpty(),
    qty = qty ?: 1,
    price = unit_price?.toBigDecimalOrNull() ?: BigDecimal.ZERO,
    memo = memo.orEmpty(),
    modifierItems = modifiers.orEmpty().mapNotNull(::toModifier),
    isCompleted = is_completed ?: false,
)

/** Items are grouped into sections by menu category, in the order each category first appears. */
fun AwsOrderDto.toOcposOrder(): OcposOrder {
    // groupBy keeps keys in first-appearance order. The key is the category id, or the category
    // label when the id is null, so items with neither share one section keyed "". Each section
    // takes its title from its group's first item.
    val sections = items.orEmpty()
        .groupBy { it.menu_category_id ?: it.menu_category_label.orEmpty() }
        .map { (id, group) ->
            OcposOrderSection(id = id, title = group.first().menu_category_label.orEmpty(), items = group.map { it.toOcposOrderItem() })
        }
    // Parsed once because the value feeds both isAsap and scheduledFor.
    val scheduled = parseIso(scheduled_for)
    // An unknown status becomes RECEIVED and an unreadable order date becomes the current time.
    // isAsap follows provider_asap when present, otherwise it is true exactly when no scheduled
    // time parsed.
    return OcposOrder(
        orderId = order_id,
        orderNumber = order_number.orEmpty(),
        customerName = customer_name.orEmpty(),
        tableNumber = table_number.orEmpty(),
        orderType = parseOrderType(order_type),
        orderStatus = parseStatus(order_status) ?: OcposOrderStatus.RECEIVED,
        orderDate = parseIso(order_date) ?: Instant.now(),
        items = sections,
        deliveryProviderId = provider_id,
        deliveryProviderName = provider_name,
        orderMemo = memo.orEmpty(),
        isAsap = provider_asap ?: (scheduled == null),
        scheduledFor = scheduled,
        defaultPrepTime = default_prep_time,
    )
}
