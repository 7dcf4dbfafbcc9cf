/*
 * Decodes each cloud WebSocket text frame into an OcposEvent. decode parses the frame once into a
 * JsonObject and reads the command envelope from it. Payloads come either from the envelope or
 * straight from the root object. Any exception along the way, such as a non-object root or an
 * undecodable order, is caught by runCatching, and that frame yields null.
 */
package com.bellaria.ockds.data.cloud

import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.util.LenientJsonConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A message pushed by the cloud WebSocket. */
sealed interface OcposEvent {
    data object StoreInfo : OcposEvent
    data class Orders(val data: List<OcposOrder>) : OcposEvent
    data class Order(val data: OcposOrder) : OcposEvent
    data class OrderFailed(val orderId: String, val reason: String) : OcposEvent
    data object Ping : OcposEvent
}

/** Decodes one WebSocket text frame ([WsCloudMessage]); unknown commands and broken JSON give null. */
object OcposEventCodec {
    private val json = Json(builderAction = LenientJsonConfig())

    fun decode(text: String): OcposEvent? = runCatching {
        // The cast throws for an array or primitive root, and runCatching turns that into null.
        val root = json.parseToJsonElement(text) as JsonObject
        val msg = json.decodeFromJsonElement(WsCloudMessage.serializer(), root)
        // "orders" reads its array from the root, so a missing array or one bad order drops the
        // whole frame. "order" with no order gives null. "order_failed" takes order_id, else the
        // nested order's id, else "", and its reason defaults to "failed". "ping" and "pong" both
        // become Ping.
        when (msg.cmd) {
            "store_info" -> OcposEvent.StoreInfo
            "orders" -> OcposEvent.Orders(
                (root["orders"] as JsonArray).map { json.decodeFromJsonElement(AwsOrderDto.serializer(), it).toOcposOrder() },
            )
            "order" -> msg.order?.let { OcposEvent.Order(it.toOcposOrder()) }
            "order_failed" -> OcposEvent.OrderFailed(
                msg.order_id ?: msg.order?.order_id.orEmpty(),
                root["reason"]?.jsonPrimitive?.contentOrNull ?: "failed",
            )
            "ping", "pong" -> OcposEvent.Ping
            else -> null
        }
    }.getOrNull()
}
