/*
 * Drives the repository's cloud source against a local KdsStandIn server and checks the orders
 * list, policy and connection status it publishes. Each test starts its own server, writes the
 * connection and licence prefs, then builds a repository, and tearDown shuts the server down.
 * Assertions wait with await, because REST pulls, socket messages and reconnects finish on other
 * threads. The server records every request path in calls and counts open sockets; tests use these
 * to show what was pulled and how many connections exist.
 */
package com.bellaria.ockds.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.OTHER_STORE
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.data.model.OcposColor
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.data.model.OcposOrderType
import com.bellaria.ockds.newRepository
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.pointAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import com.bellaria.ockds.stubs.KdsStandIn
import com.bellaria.ockds.ui.main.KdsViewModel
import com.bellaria.ockds.ui.main.orderSelect
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The orders path, REST + WebSocket → orders flow, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class CloudPathTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by each test that starts a server, so tearDown can shut down whichever one is running.
     */
    private var server: KdsStandIn? = null

    @After
    fun tearDown() {
        server?.shutdown()
    }

    /**
     * Order matters here. The prefs and the licence are written before newRepository, and only
     * then is the store id set on the new repository's connection.
     */
    private fun startedRepository(settings: Map<String, Double> = emptyMap(), store: String = STORE) =
        standIn(settings).also { server = it }.let { s ->
            pointAt(app, s)
            saveLicence(app, store)
            newRepository(app).also { it.connection.setStoreId(store) }
        }

    /**
     * A minimal order JSON with one status. Putting an order again with the same id is how tests
     * change an existing order.
     */
    private fun order(id: String, status: String, store: String = STORE) = buildJsonObject {
        put("order_id", id); put("store_id", store); put("order_number", "#$id"); put("order_status", status)
        put("order_type", "takeout"); put("order_date", "2026-12-16T10:00:00Z")
    }

    @Test
    fun startPullsSettingsAndOpenOrdersThenConnects() {
        val repo = startedRepository()
        val source = repo.cloudSource
        // start() runs the full path: settings and open orders over REST, then the WebSocket.
        source.start()
        await(what = "connected") { source.isConnected.value }
        val orders = source.orders.value
        // All five seed orders for STORE arrive with the first pull.
        assertEquals(setOf("ord-1001", "ord-1002", "ord-1003", "ord-1004", "ord-1005"), orders.map { it.orderId }.toSet())
        // Exactly one socket, so start() did not open a second connection.
        assertEquals(1, server!!.socketCount)
        // settings: given fields taken, missing ones keep the policy's values
        val policy = source.policy.value
        assertEquals(20, policy.scheduledPrepLeadMinutes)
        assertEquals(OcposColor(0.2, 0.6, 0.3), policy.firstColor)
        assertEquals(OcposColor(0.95, 0.6, 0.0), policy.secondColor)
        // mapping from the server's JSON
        val first = orders.single { it.orderId == "ord-1001" }
        assertEquals(OcposOrderType.DINE_IN, first.orderType)
        assertEquals(listOf("Pizza", "Salads"), first.items.map { it.title })
        assertEquals(BigDecimal("12.50"), first.items[0].items[0].price)
        assertEquals("Extra basil", first.items[0].items[0].modifierItems.single().label)
        assertEquals(2, first.items[1].items[0].modifierItems.single().qty)
        assertEquals("DoorDash", orders.single { it.orderId == "ord-1003" }.deliveryChannel!!.displayName)
        // The first pull filters by status rather than by time; compare the since-based pull in
        // the refresh test.
        assertTrue(server!!.calls.first { it.startsWith("/orders/list") }.contains("statuses"))
        source.stop()
    }

    @Test
    fun missingPrerequisitesStopTheStartWithTheirStatus() {
        val repo = startedRepository()
        val source = repo.cloudSource
        // Each prerequisite is removed in turn before start() is called again, and the status
        // names the one that is missing.
        repo.connection.setStoreId("")
        source.start()
        await(what = "no store") { source.connectionStatus.value == "No store assigned to this license" }

        repo.connection.setStoreId(STORE)
        repo.connection.websocketURL = MutableStateFlow("")
        source.start()
        await(what = "no ws url") { source.connectionStatus.value == "WebSocket URL not set" }

        repo.connection.websocketURL = MutableStateFlow(server!!.wsUrl)
        // Removing the saved licence from the licence prefs is enough for start() to stop before
        // any request.
        repo.license.prefs.edit().remove("license-info").commit()
        source.start()
        await(what = "no licence") { source.connectionStatus.value == "License not activated" }
        // None of the three failed starts reached the server.
        assertTrue(server!!.calls.isEmpty())
    }

    @Test
    fun liveEventsAddReplaceRemoveAndReport() {
        // A short dismissTime, so completed orders leave the list well within await's 10 s
        // default.
        val repo = startedRepository(mapOf("dismissTime" to 0.5))
        val source = repo.cloudSource
        source.start()
        await(what = "connected") { source.isConnected.value }
        val s = server!!

        s.putOrder(order("new-1", "received"))
        // New orders go to the front of the list.
        await(what = "new order first") { source.orders.value.firstOrNull()?.orderId == "new-1" }
        s.putOrder(order("new-1", "preparing"))
        await(what = "replaced") { source.orders.value.first().orderStatus == OcposOrderStatus.PREPARING }
        // The second put replaced the order rather than adding a copy.
        assertEquals(1, source.orders.value.count { it.orderId == "new-1" })

        s.putOrder(order("ord-1001", "cancelled"))
        // Cancelled orders are dropped from the list as soon as they arrive.
        await(what = "cancelled removed") { source.orders.value.none { it.orderId == "ord-1001" } }

        s.putOrder(order("new-1", "completed"))
        // A completed order first stays visible, then goes once dismissTime has passed.
        await(what = "completed kept") { source.orders.value.any { it.orderId == "new-1" && it.orderStatus == OcposOrderStatus.COMPLETED } }
        await(what = "completed removed after the dismiss time") { source.orders.value.none { it.orderId == "new-1" } }

        // order_failed is a plain socket message, not an order change.
        s.push(STORE, buildJsonObject { put("cmd", "order_failed"); put("order_id", "ord-1002-abcdef"); put("reason", "printer offline") })
        // The status shows the first eight characters of the id followed by an ellipsis:
        // "ord-1002-abcdef" becomes "ord-1002…".
        await(what = "failure shown") { source.connectionStatus.value == "Order ord-1002…: printer offline" }
        // A failure report leaves the connection up.
        assertTrue(source.isConnected.value)
        source.stop()
    }

    @Test
    fun completingAnOrderPostsItAndTheStandInPushesItToOtherDisplays() {
        val repo = startedRepository()
        val source = repo.cloudSource
        source.start()
        await(what = "connected") { source.isConnected.value }
        val received = CopyOnWriteArrayList<String>()
        // A second OkHttp socket on the same store acts as another display.
        val other = OkHttpClient().newWebSocket(
            Request.Builder().url("${server!!.wsUrl}?storeId=$STORE").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { received += text }
            },
        )
        // Waits until the server counts both sockets; otherwise the push could be sent before this
        // socket is listening.
        await(what = "second display") { server!!.socketCount == 2 }

        val order = source.orders.value.single { it.orderId == "ord-1002" }
        repo.updateOrderStatus(order, OcposOrderStatus.COMPLETED)
        // The local list changes first; the POST and the push are checked afterwards.
        await(what = "local change") { source.orders.value.single { it.orderId == "ord-1002" }.orderStatus == OcposOrderStatus.COMPLETED }
        await(what = "stored") { server!!.order("ord-1002")!!["order_status"]!!.jsonPrimitive.content == "completed" }
        // Messages are matched by substring, since only the order id and the new status matter
        // here.
        await(what = "pushed") { received.any { it.contains("ord-1002") && it.contains("completed") } }
        other.cancel()
        source.stop()
    }

    @Test
    fun tappingAnItemMarksItLocallyAndPostsIt() {
        // Uses the application's own repository, because the state that KdsViewModel changes is
        // read back from kds.repository.
        val s = standIn().also { server = it }
        val kds = app as KdsApplication
        pointAppAt(kds, s)
        saveLicence(app, STORE)
        val repo = kds.repository
        repo.connection.setStoreId(STORE)
        // refresh() is enough to load the orders for this test.
        repo.cloudSource.refresh()
        await(what = "orders") { repo.cloudSource.orders.value.isNotEmpty() }
        val order = repo.cloudSource.orders.value.single { it.orderId == "ord-1002" }
        val item = order.items.flatMap { it.items }.single { it.id == "i-4" }

        // The same orderSelect call toggles the item. On an open item it marks the item done,
        // first locally and then on the server.
        orderSelect(KdsViewModel(app))(order, item)
        await(what = "local done") { repo.cloudSource.orders.value.single { it.orderId == "ord-1002" }.items.flatMap { it.items }.single { it.id == "i-4" }.isCompleted }
        await(what = "posted") { itemDone(s, "i-4") }

        val done = repo.cloudSource.orders.value.single { it.orderId == "ord-1002" }
        // The second tap uses a fresh snapshot in which the item is already done, so it sends the
        // undo.
        orderSelect(KdsViewModel(app))(done, done.items.flatMap { it.items }.single { it.id == "i-4" })
        await(what = "posted undone") { !itemDone(s, "i-4") }
    }

    /**
     * A missing is_completed field counts as not done.
     */
    private fun itemDone(s: KdsStandIn, itemId: String) = s.order("ord-1002")!!["items"]!!.jsonArray
        .single { it.jsonObject["order_item_id"]!!.jsonPrimitive.content == itemId }
        .jsonObject["is_completed"]?.jsonPrimitive?.boolean == true

    @Test
    fun refreshPullsSettingsAndOnlyTheChangesSinceTheLastPull() {
        val repo = startedRepository()
        val source = repo.cloudSource
        // The first refresh is a full pull of all five seed orders.
        source.refresh()
        await(what = "first pull") { source.orders.value.size == 5 }
        server!!.putOrder(order("late-1", "received"))
        // Cleared, so only the second refresh's requests are checked.
        server!!.calls.clear()
        source.refresh()
        await(what = "delta") { source.orders.value.firstOrNull()?.orderId == "late-1" }
        // The 5 seed orders plus late-1 make 6, so the delta adds to the list rather than
        // replacing it.
        assertEquals(6, source.orders.value.size)
        val list = server!!.calls.single { it.startsWith("/orders/list") }
        // The delta pull asks for changes since the last pull and drops the status filter.
        assertTrue(list, list.contains("since") && !list.contains("statuses"))
        // Settings are pulled again on every refresh, not only on the first.
        assertTrue(server!!.calls.any { it.startsWith("/settings/list") })
    }

    @Test
    fun aDroppedSocketIsReconnectedAndStopDoesNotReconnect() {
        val repo = startedRepository()
        val source = repo.cloudSource
        source.start()
        await(what = "connected") { source.isConnected.value }
        server!!.calls.clear()
        // The server closes its end of the socket, and the source has to notice and reconnect on
        // its own.
        server!!.dropSockets()
        await(what = "dropped") { !source.isConnected.value }
        // socketCount is back to 1, so the dead socket was released and only one new socket was
        // opened.
        await(what = "reconnected") { source.isConnected.value && server!!.socketCount == 1 }
        assertTrue("a fresh pull before reconnecting", server!!.calls.any { it.startsWith("/orders/list") && it.contains("since") })

        source.stop()
        // stop() empties the list as well as closing the socket.
        await(what = "cleared") { source.orders.value.isEmpty() }
        assertEquals("Stopped", source.connectionStatus.value)
        Thread.sleep(3_500) // longer than the first backoff (1–3 s)
        assertFalse(source.isConnected.value)
        // No socket remains on the server after the wait, so no reconnect fired.
        assertEquals(0, server!!.socketCount)
    }

    @Test
    fun aNewStoreIdRestartsAStartedSourceOnTheNewStore() {
        val repo = startedRepository()
        // started = true marks the repository as running, which is what makes a store change
        // restart the source.
        repo.started = true
        repo.cloudSource.start()
        await(what = "connected") { repo.cloudSource.isConnected.value }
        repo.connection.setStoreId(OTHER_STORE)
        // Only the other store's seed order remains, so the old store's orders were cleared, and
        // the new socket is up.
        await(what = "other store") { repo.cloudSource.orders.value.map { it.orderId } == listOf("ord-2001") && repo.cloudSource.isConnected.value }
        Thread.sleep(3_500) // longer than the first backoff: the old socket's close brings no second connection
        assertEquals(1, server!!.socketCount)
        repo.cloudSource.stop()
    }
}
