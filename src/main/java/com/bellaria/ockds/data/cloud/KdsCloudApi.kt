package com.bellaria.ockds.data.cloud

import com.bellaria.ockds.data.model.statusWire
import com.bellaria.ockds.util.OcposJson
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the cloud KDS path. Reads orders over `/orders/list` and
 * writes item / order completion over `/orders/item-status` and `/orders/status`.
 *
 * Every request carries `X-License-Key` + `X-Device-Id` headers. The base URL
 * and credentials are read from the provided lambdas at call time.
 */
class KdsCloudApi(
    private val licenseKeyProvider: () -> String?,
    private val deviceIdProvider: () -> String,
    private val baseUrlProvider: () -> String,
) {
    /**
     * Only connect and read are limited to 15 seconds each. Write uses the OkHttp default.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun fetchOrders(
        storeId: String,
        since: Instant?,
    ): OrdersResult {
        val body = buildJsonObject {
            put("store_id", JsonPrimitive(storeId))
            // With a since value the request is incremental and sends no status filter.
            // ISO_INSTANT always writes UTC with a trailing Z.
            if (since != null) {
                put("since", JsonPrimitive(DateTimeFormatter.ISO_INSTANT.format(since)))
            } else {
                // Seed load: show only open orders.
                put(
                    "statuses",
                    JsonArray(
                        CloudDataSource.OPEN_STATUSES.map { JsonPrimitive(statusWire(it)) },
                    ),
                )
            }
        }
        val raw = post("/orders/list", body)
        val parsed = OcposJson.decodeFromString<AwsOrderListResponse>(raw)
        return OrdersResult(parsed.orders, parseIso(parsed.server_time))
    }

    /**
     * Reads the `kds` settings rows. Prefers the value of the store-specific
     * row, falling back to the first `kds` row; null when neither has a value.
     */
    suspend fun fetchStoreKdsSettings(): AwsStoreKdsSettings? {
        val raw = post(
            path = "/settings/list",
            json = buildJsonObject { },
        )
        val all = OcposJson.decodeFromString<AwsSettingsListResponse>(raw).settings
        val kdsRows = all.filter { it.setting_key == "kds" }
        return kdsRows.firstOrNull { it.store_id != null }?.setting_value
            ?: kdsRows.firstOrNull()?.setting_value
    }

    suspend fun sendItemStatus(
        orderId: String,
        itemId: String,
        isCompleted: Boolean,
    ) {
        val body = buildJsonObject {
            put("order_id", JsonPrimitive(orderId))
            put("order_item_id", JsonPrimitive(itemId))
            put("is_completed", JsonPrimitive(isCompleted))
        }
        post("/orders/item-status", body)
    }

    suspend fun sendOrderStatus(
        orderId: String,
        status: String,
    ) {
        val body = buildJsonObject {
            put("order_id", JsonPrimitive(orderId))
            put("order_status", JsonPrimitive(status))
        }
        post("/orders/status", body)
    }

    /**
     * POST [json] to [path], returning the raw response body. Throws
     * [CloudApiException] when the license isn't active or the server returns a
     * non-2xx.
     */
    private suspend fun post(
        path: String,
        json: JsonObject,
    ): String = withContext(Dispatchers.IO) {
        // The license check runs before any network call, so an unactivated device never reaches
        // the server. CloudApiException extends IOException, so callers already catching
        // IOException handle it too.
        val licenseKey = licenseKeyProvider()
            ?: throw CloudApiException("License is not activated")
        // Trailing slashes on the base are dropped because every path starts with "/". A base
        // ending in "/" would otherwise yield "//orders/list".
        val url = baseUrlProvider().trimEnd('/') + path
        val request = Request.Builder()
            .url(url)
            .post(json.toString().toRequestBody(JSON_MEDIA))
            .header("X-License-Key", licenseKey)
            .header("X-Device-Id", deviceIdProvider())
            .build()
        // execute() blocks, which is why post runs on Dispatchers.IO. use closes the response on
        // both the success and the throw path.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // On a non-2xx status the body is read but discarded. Only the status code reaches the
            // exception message.
            if (resp.code !in 200..299) {
                throw CloudApiException("Server error (HTTP ${resp.code})")
            }
            text
        }
    }

    data class OrdersResult(
        val orders: List<AwsOrderDto>,
        val serverTime: Instant?,
    )

    /**
     * This is an IOException subtype, so license and HTTP-status failures can be caught alongside
     * network errors.
     */
    class CloudApiException(message: String) : IOException(message)

    companion object {
        val JSON_MEDIA = "application/json".toMediaType()
    }
}
