/*
 * STAND-IN, not the real services: one small server on okhttp's MockWebServer that plays the outside
 * servers the app calls, for tests and tries on this machine.
 *  - the cloud REST API (/orders/list, /settings/list, /orders/status, /orders/item-status) on an in-memory
 *    store seeded from a JSON file (stubs/seed.json), and its WebSocket (/ws?storeId=…), which pushes every
 *    change as a WsCloudMessage to the sockets of that store and answers {"cmd":"ping"};
 *  - the licence server (/device/activate, /device/validate): not rebuilt, it always refuses;
 *  - the update server (/updates/<file>): serves the files of a folder.
 * Run on its own: see README ("The stand-in").
 */
package com.bellaria.ockds.stubs

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class KdsStandIn(seed: File, private val updatesDir: File? = null) {
    private val server = MockWebServer()
    private val lock = Any()

    /** order_id → order JSON, in seed/arrival order. */
    private val orders = LinkedHashMap<String, JsonObject>()

    /** order_id → when it last changed, for `since` pulls. */
    private val changedAt = HashMap<String, Instant>()
    private val settings: JsonArray
    private val sockets = CopyOnWriteArrayList<Pair<String, WebSocket>>()

    /** Every REST call, as "path body", for tests to read. */
    val calls = CopyOnWriteArrayList<String>()

    init {
        val root = Json.parseToJsonElement(seed.readText()).jsonObject
        settings = root["settings"]?.jsonArray ?: JsonArray(emptyList())
        val loaded = Instant.now()
        root["orders"]?.jsonArray?.forEach {
            val o = resolveTimes(it.jsonObject, loaded)
            val id = o.getValue("order_id").jsonPrimitive.content
            orders[id] = o
            changedAt[id] = loaded
        }
    }

    /** Seed times may be given relative to the load, as "now", "now-12m" or "now+90m". */
    private fun resolveTimes(order: JsonObject, now: Instant): JsonObject = JsonObject(order.mapValues { (key, value) ->
        val text = (value as? JsonPrimitive)?.contentOrNull
        if ((key == "order_date" || key == "scheduled_for") && text != null && text.startsWith("now")) {
            val minutes = text.removePrefix("now").removeSuffix("m").ifEmpty { "0" }.toLong()
            JsonPrimitive(DateTimeFormatter.ISO_INSTANT.format(now.plusSeconds(minutes * 60)))
        } else value
    })

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')
    val wsUrl: String get() = "ws://${server.hostName}:${server.port}/ws"
    val updatesUrl: String get() = "$baseUrl/updates"
    val socketCount: Int get() = sockets.size

    fun start(): KdsStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start()
        return this
    }

    fun shutdown() {
        sockets.forEach { it.second.close(1001, "shutdown") }
        server.shutdown()
    }

    fun order(orderId: String): JsonObject? = synchronized(lock) { orders[orderId] }

    /** Stores an order (new or replaced) and pushes it to the sockets of its store. */
    fun putOrder(order: JsonObject) {
        val id = order.getValue("order_id").jsonPrimitive.content
        synchronized(lock) {
            orders[id] = order
            changedAt[id] = Instant.now()
        }
        push(order["store_id"]?.jsonPrimitive?.contentOrNull, buildJsonObject { put("cmd", "order"); put("order", order) })
    }

    /** Sends a raw message to every socket of [storeId] (every socket when null). */
    fun push(storeId: String?, message: JsonElement) {
        val text = message.toString()
        sockets.filter { storeId == null || it.first == storeId }.forEach { it.second.send(text) }
    }

    /** Closes every open socket from the server side, as a dropped connection. */
    fun dropSockets() {
        sockets.forEach { it.second.close(1001, "going away") }
    }

    private fun json(code: Int, body: JsonElement) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: return MockResponse().setResponseCode(400)
        if (path == "/ws") return openSocket(request.requestUrl?.queryParameter("storeId").orEmpty())
        if (path.startsWith("/updates/")) return serveFile(path.removePrefix("/updates/"))
        val text = request.body.readUtf8()
        calls += "$path $text"
        val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        return when (path) {
            // The licence server is not rebuilt: it refuses every key.
            "/device/activate" -> json(404, buildJsonObject { put("code", "INVALID_KEY") })
            "/device/validate" -> json(200, buildJsonObject { put("valid", false); put("code", "INVALID_KEY") })
            else -> if (request.getHeader("X-License-Key").isNullOrBlank()) {
                json(401, buildJsonObject { put("error", "missing license key") })
            } else when (path) {
                "/orders/list" -> json(200, listOrders(body))
                "/settings/list" -> json(200, buildJsonObject { put("settings", settings) })
                "/orders/status" -> changeOrder(body) { order ->
                    JsonObject(order + ("order_status" to body.getValue("order_status")))
                }
                "/orders/item-status" -> changeOrder(body) { order ->
                    val itemId = body.getValue("order_item_id").jsonPrimitive.content
                    val done = body.getValue("is_completed").jsonPrimitive.boolean
                    val items = order["items"]?.jsonArray.orEmpty().map { item ->
                        val o = item.jsonObject
                        if (o["order_item_id"]?.jsonPrimitive?.content == itemId) JsonObject(o + ("is_completed" to JsonPrimitive(done))) else o
                    }
                    JsonObject(order + ("items" to JsonArray(items)))
                }
                else -> json(404, buildJsonObject { put("error", "no such path") })
            }
        }
    }

    private fun listOrders(body: JsonObject): JsonObject {
        val storeId = body["store_id"]?.jsonPrimitive?.contentOrNull
        val statuses = body["statuses"]?.jsonArray?.map { it.jsonPrimitive.content.lowercase() }
        val since = body["since"]?.jsonPrimitive?.contentOrNull?.let(Instant::parse)
        val now = Instant.now()
        val picked = synchronized(lock) {
            orders.values.filter { o ->
                val id = o.getValue("order_id").jsonPrimitive.content
                (storeId == null || o["store_id"]?.jsonPrimitive?.contentOrNull == storeId) &&
                    (statuses == null || o["order_status"]?.jsonPrimitive?.contentOrNull?.lowercase() in statuses) &&
                    (since == null || changedAt.getValue(id).isAfter(since))
            }
        }
        return buildJsonObject {
            put("orders", JsonArray(picked))
            put("server_time", DateTimeFormatter.ISO_INSTANT.format(now))
        }
    }

    private fun changeOrder(body: JsonObject, change: (JsonObject) -> JsonObject): MockResponse {
        val id = body["order_id"]?.jsonPrimitive?.contentOrNull
        val order = synchronized(lock) { id?.let { orders[it] } }
            ?: return json(404, buildJsonObject { put("error", "no such order") })
        putOrder(change(order))
        return json(200, buildJsonObject { put("ok", true) })
    }

    private fun openSocket(storeId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += storeId to webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val cmd = runCatching { Json.parseToJsonElement(text).jsonObject["cmd"]?.jsonPrimitive?.content }.getOrNull()
            if (cmd == "ping") webSocket.send("""{"cmd":"pong"}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.removeIf { it.second === webSocket }
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.removeIf { it.second === webSocket }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.removeIf { it.second === webSocket }
        }
    })

    private fun serveFile(name: String): MockResponse {
        val file = updatesDir?.resolve(name)?.takeIf { it.isFile && !name.contains("..") }
            ?: return MockResponse().setResponseCode(404)
        return MockResponse().setResponseCode(200).setBody(Buffer().write(file.readBytes()))
    }
}

/** Runs the stand-in on its own: `[seed.json] [updates folder]`, until stopped. */
fun main(args: Array<String>) {
    val standIn = KdsStandIn(File(args.getOrElse(0) { "stubs/seed.json" }), args.getOrNull(1)?.let(::File)).start()
    println("REST  ocpos.aws.baseURL = ${standIn.baseUrl}")
    println("WS    ocpos.aws.wsURL   = ${standIn.wsUrl}")
    println("Updates                 = ${standIn.updatesUrl}/latest.json")
    Thread.currentThread().join()
}
