/*
 * Checks three cloud rules: how an AwsOrderDto decoded by OcposJson becomes an order through
 * toOcposOrder, how OcposEventCodec turns one raw message into an OcposEvent or null, and when the
 * cloud source drops orders after a status change. The first two work on inline JSON alone. The
 * third needs its setup in a fixed order: a server from standIn with its dismiss policy, the
 * connection pointed at it, a licence saved for STORE, a repository given that store, and then a
 * refresh before any status is applied.
 */
package com.bellaria.ockds.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.data.cloud.AwsOrderDto
import com.bellaria.ockds.data.cloud.OcposEvent
import com.bellaria.ockds.data.cloud.OcposEventCodec
import com.bellaria.ockds.data.cloud.toOcposOrder
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.data.model.OcposOrderType
import com.bellaria.ockds.newRepository
import com.bellaria.ockds.pointAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import com.bellaria.ockds.util.OcposJson
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    /**
     * Every case in dtoMapping goes through OcposJson first, so a field this decoder rejects would
     * fail the test before toOcposOrder runs.
     */
    private fun dto(json: String) = OcposJson.decodeFromString(AwsOrderDto.serializer(), json)

    @Test
    fun dtoMapping() {
        val order = dto(
            """{"order_id":"o1","order_type":"DRIVE-THRU","order_status":"PICKED_UP","order_date":"2026-12-16T10:00:00+01:00",
               "provider_id":" GrubHub ","provider_name":"  ","scheduled_for":"2026-12-16T12:00:00Z","default_prep_time":15,
               "items":[{"order_item_id":"a","label":"Soup","menu_category_id":"c1","menu_category_label":"Soups","unit_price":"4.10",
                         "modifiers":["Hot",{"label":"Bread","price_adjustment":"1.25","qty":3},{}],"is_completed":true},
                        {"order_item_id":"b","label":"Cake","menu_category_id":"c2","menu_category_label":"Desserts"},
                        {"order_item_id":"c","label":"Stew","menu_category_id":"c1","menu_category_label":"Soups","unit_price":"n/a"}]}""",
        ).toOcposOrder()
        // The dashed token DRIVE-THRU becomes DRIVE_THRU, and the underscored PICKED_UP becomes
        // PICKEDUP.
        assertEquals(OcposOrderType.DRIVE_THRU, order.orderType)
        assertEquals(OcposOrderStatus.PICKEDUP, order.orderStatus)
        // The +01:00 offset is folded into UTC, so 10:00 at +01:00 becomes 09:00Z.
        assertEquals(Instant.parse("2026-12-16T09:00:00Z"), order.orderDate)
        // Items are grouped into sections by menu category label in first-seen order: a and c
        // share Soups and keep their input order, and b alone makes Desserts, which comes second.
        assertEquals(listOf("Soups" to listOf("a", "c"), "Desserts" to listOf("b")), order.items.map { s -> s.title to s.items.map { it.id } })
        val soup = order.items[0].items[0]
        // The price keeps the scale of its string, so 4.10 equals BigDecimal("4.10") but would not
        // equal 4.1.
        assertEquals(BigDecimal("4.10"), soup.price)
        // Modifiers may be bare strings or objects: Hot becomes label Hot with qty 1, the object
        // keeps its qty of 3, and an empty object yields an empty label with qty 1.
        assertEquals(listOf("Hot" to 1, "Bread" to 3, "" to 1), soup.modifierItems.map { it.label to it.qty })
        assertEquals(BigDecimal("1.25"), soup.modifierItems[1].price)
        assertTrue(soup.isCompleted)
        // An unparsable unit_price such as n/a becomes zero instead of failing the whole order.
        assertEquals(BigDecimal.ZERO, order.items[0].items[1].price)
        // An item without a qty field counts as one.
        assertEquals(1, order.items[1].items[0].qty)
        // scheduled without provider_asap: not ASAP; prep starts the default prep time earlier
        assertFalse(order.isAsap)
        // With scheduled_for at 12:00Z and default_prep_time 15, prepStartAt(0) lands at 11:45Z.
        assertEquals(Instant.parse("2026-12-16T11:45:00Z"), order.prepStartAt(0))
        // provider_name holds only blanks, so the display name comes from provider_id with its
        // surrounding spaces trimmed.
        assertEquals("GrubHub", order.deliveryChannel!!.displayName)

        // An order with only an id and an unknown status still maps, falling back to defaults
        // instead of throwing.
        val bare = dto("""{"order_id":"o2","order_status":"weird"}""").toOcposOrder()
        assertEquals(OcposOrderStatus.RECEIVED, bare.orderStatus)
        assertEquals(OcposOrderType.QUICK, bare.orderType)
        assertTrue(bare.isAsap)
        assertTrue(bare.items.isEmpty())
    }

    @Test
    fun eventDecoding() {
        // The extra top-level field is ignored and does not cause the message to be rejected.
        val order = OcposEventCodec.decode("""{"cmd":"order","order":{"order_id":"o1","order_status":"preparing"},"extra":1}""")
        assertEquals(OcposOrderStatus.PREPARING, (order as OcposEvent.Order).data.orderStatus)
        val orders = OcposEventCodec.decode("""{"cmd":"orders","orders":[{"order_id":"a"},{"order_id":"b"}]}""")
        assertEquals(listOf("a", "b"), (orders as OcposEvent.Orders).data.map { it.orderId })
        assertEquals(OcposEvent.OrderFailed("o9", "no stock"), OcposEventCodec.decode("""{"cmd":"order_failed","order_id":"o9","reason":"no stock"}"""))
        // A pong reply decodes to the Ping event.
        assertEquals(OcposEvent.Ping, OcposEventCodec.decode("""{"cmd":"pong"}"""))
        // store_info becomes the bare StoreInfo object, and its name field is dropped.
        assertEquals(OcposEvent.StoreInfo, OcposEventCodec.decode("""{"cmd":"store_info","name":"x"}"""))
        // Each of these decodes to null instead of throwing: an unknown cmd, a cmd whose payload
        // is missing, a payload without any cmd, truncated JSON, and a JSON array.
        assertNull(OcposEventCodec.decode("""{"cmd":"dance"}"""))
        assertNull(OcposEventCodec.decode("""{"cmd":"order"}"""))
        assertNull(OcposEventCodec.decode("""{"order":{"order_id":"o1"}}"""))
        assertNull(OcposEventCodec.decode("""{"cmd":"order","order":{"order_id":"""))
        assertNull(OcposEventCodec.decode("[1,2]"))
    }

    @Test
    fun removalTiming() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The server's policy sets dismissTime to 0.6, which the timing checks below treat as 600
        // ms.
        val server = standIn(mapOf("dismissTime" to 0.6))
        try {
            pointAt(app, server)
            saveLicence(app, STORE)
            // The connection is given STORE, the same store the licence was saved for, before the
            // refresh is asked for.
            val repo = newRepository(app).also { it.connection.setStoreId(STORE) }
            val source = repo.cloudSource
            source.refresh()
            // Waits until both the five orders and the 0.6 dismiss time have arrived, so the
            // timing below runs against that policy.
            await(what = "orders and policy") { source.orders.value.size == 5 && source.policy.value.dismissTime == 0.6 }
            fun ids() = source.orders.value.map { it.orderId }

            // hidden statuses go at once, even an unknown order changes nothing else
            source.scope.launch { source.applyStatus("ord-1001", OcposOrderStatus.HOLDING) }
            source.scope.launch { source.applyStatus("nope", OcposOrderStatus.PENDING) }
            source.scope.launch { source.applyStatus("nope", OcposOrderStatus.COMPLETED) }
            // Only ord-1001 goes, taking the count from five to four; the two calls for the
            // unknown id leave the list as it was.
            await(what = "holding removed") { "ord-1001" !in ids() && ids().size == 4 }

            // completed stays for the dismiss time; back to preparing cancels the removal
            source.scope.launch { source.applyStatus("ord-1002", OcposOrderStatus.COMPLETED) }
            source.scope.launch { source.applyStatus("ord-1003", OcposOrderStatus.COMPLETED) }
            source.scope.launch { source.applyStatus("ord-1003", OcposOrderStatus.PREPARING) }
            // 300 ms is half the dismiss time, so ord-1002 must still be listed.
            Thread.sleep(300)
            assertTrue("ord-1002" in ids())
            await(what = "completed removed") { "ord-1002" !in ids() }
            // The extra 500 ms takes ord-1003 well past the 600 ms it would have had after
            // COMPLETED, so finding it still there as PREPARING shows that its removal was
            // cancelled.
            Thread.sleep(500)
            assertEquals(OcposOrderStatus.PREPARING, source.orders.value.single { it.orderId == "ord-1003" }.orderStatus)

            // a repeated COMPLETED keeps the first deadline: removed well before a restarted one (0.6 s after it)
            source.scope.launch { source.applyStatus("ord-1004", OcposOrderStatus.PICKEDUP) }
            Thread.sleep(400)
            val repeated = System.currentTimeMillis()
            source.scope.launch { source.applyStatus("ord-1004", OcposOrderStatus.COMPLETED) }
            await(what = "removed") { "ord-1004" !in ids() }
            val after = System.currentTimeMillis() - repeated
            // Worked: the first deadline falls about 200 ms after the repeat and a restarted one
            // would fall 600 ms after it, so 550 ms separates the two with room for scheduling
            // delay.
            assertTrue("removed $after ms after the repeat", after < 550)
        } finally {
            // The server is shut down even when an await or an assertion fails.
            server.shutdown()
        }
    }
}
