package com.bellaria.ockds.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.data.model.OcposColor
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import com.bellaria.ockds.stubs.KdsStandIn
import com.bellaria.ockds.ui.components.toComposeColor
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The main screen from MainActivity, behind the licence gate, fed by the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainScreenTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the Compose rule launches
     * MainActivity and is torn down after it.
     */
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: KdsStandIn

    @After
    fun tearDown() {
        // Reading an unset lateinit property throws, and that teardown error would hide the test's
        // own failure when admit never ran.
        if (::server.isInitialized) server.shutdown()
    }

    /** The test's own call admits the licence (no licence server can); the stand-in serves the orders. */
    private fun admit(store: String = STORE, settings: Map<String, Double> = emptyMap()) {
        server = standIn(settings)
        val app = rule.activity.application as KdsApplication
        pointAppAt(app, server)
        // Writing the state flow directly puts the app past the licence gate, using the info that
        // saveLicence returns for store.
        app.repository.license._state.value = LicenseState.Valid(saveLicence(app, store))
        rule.waitForIdle()
        // Blocks until the cloud source reports connected, so later steps run against a live
        // connection.
        await(what = "connected") { app.repository.cloudSource.isConnected.value }
        rule.waitForIdle()
    }

    /**
     * Negative minutes give a past instant, so iso(-65) is 65 minutes ago, written as ISO-8601 in
     * UTC with a trailing Z.
     */
    private fun iso(minutesFromNow: Long) = DateTimeFormatter.ISO_INSTANT.format(Instant.now().plusSeconds(minutesFromNow * 60))

    /**
     * Builds a received delivery order placed a minute ago and not ASAP, due dueInMinutes from
     * now, with default_prep_time set to prep and one Pizza item.
     */
    private fun scheduledOrder(id: String, store: String, dueInMinutes: Long, prep: Int) = buildJsonObject {
        put("order_id", id); put("store_id", store); put("order_number", "#$id"); put("order_status", "received")
        put("order_type", "delivery"); put("order_date", iso(-1)); put("provider_asap", false)
        put("scheduled_for", iso(dueInMinutes)); put("default_prep_time", prep)
        putJsonArray("items") {
            addJsonObject { put("order_item_id", "$id-1"); put("label", "Pizza"); put("menu_category_label", "Pizza") }
        }
    }

    /**
     * A node matches when any of its text values matches the whole regex; a node with no Text
     * property yields an empty list and never matches.
     */
    private fun hasTextMatching(regex: Regex) = SemanticsMatcher("text ~ $regex") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { regex.matches(it.text) }
    }

    @Test
    fun orderCardsShowTheOrderAndItsItems() {
        admit()
        // Due in 4 minutes. The timer below expects a 20-minute lead rather than this order's 25,
        // so preparation began about 16 minutes ago.
        server.putOrder(scheduledOrder("sch-1", STORE, dueInMinutes = 4, prep = 25))
        // Carries only the bare fields and was placed 65 minutes ago, so its timer passes an hour
        // and switches to h:mm:ss.
        server.putOrder(buildJsonObject {
            put("order_id", "old"); put("store_id", STORE); put("order_number", "#old"); put("order_status", "received")
            put("order_date", iso(-65))
        })
        // A pushed card appears only after its socket message is handled, so this polls, idling
        // Compose each time, until both numbers are on screen.
        await(what = "pushed cards") { rule.waitForIdle(); rule.onAllNodes(hasTextMatching(Regex("#sch-1|#old"))).fetchSemanticsNodes().size == 2 }
        listOf("#1001", "T4", "Dine-In", "Margherita Pizza", "• Extra basil", "• 2× Croutons", "Salads",
            "Take-out", "DoorDash", "Lasagna").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Memo: Allergy: peanuts").assertExists()
        rule.onNodeWithText("Scheduled", substring = true).assertExists()
        rule.onNodeWithContentDescription("Completed").assertExists() // the done Pepperoni Pizza
        // the timer counts from the order time (prep start for the scheduled one): minutes:seconds
        rule.onNode(hasTextMatching(Regex("1[78]:\\d\\d"))).assertExists()
        rule.onNode(hasTextMatching(Regex("1:0[456]:\\d\\d"))).assertExists() // over an hour: h:mm:ss
        rule.onNode(hasTextMatching(Regex("1[56]:\\d\\d"))).assertExists() // due in 4 min, 20 min prep lead
        // the completed seed order and the other store's are not shown
        rule.onNodeWithText("#1006").assertDoesNotExist()
        rule.onNodeWithText("#2001").assertDoesNotExist()
    }

    @Test
    fun headerColoursFollowThePolicyThresholdsAndCardsPackIntoColumns() {
        admit()
        // GraphicsMode NATIVE on the class makes this draw real pixels, so colours can be read
        // back from the bitmap.
        val v = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        fun headerColour(number: String): Int {
            val b = rule.onNodeWithText(number, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
            // Samples 4 px left of the number and 2 px below its top, just outside the text, to
            // read the header's background; useUnmergedTree gives the text node's own bounds.
            return bitmap.getPixel(b.left.toInt() - 4, b.top.toInt() + 2)
        }
        // The expected colours: the first and fourth are set here, and the second and third stay
        // at KdsPolicy's defaults. Cards aged 2, 7, 12 and 18 minutes must land in successive
        // bands.
        val policy = KdsPolicy(firstColor = OcposColor(0.2, 0.6, 0.3), fourthColor = OcposColor(0.8, 0.1, 0.1))
        assertEquals(policy.firstColor.toComposeColor().toArgb(), headerColour("#1001"))   // 2 min
        assertEquals(policy.secondColor.toComposeColor().toArgb(), headerColour("#1002"))  // 7 min
        assertEquals(policy.thirdColor.toComposeColor().toArgb(), headerColour("#1004"))   // 12 min
        assertEquals(policy.fourthColor.toComposeColor().toArgb(), headerColour("#1003"))  // 18 min

        // newest first, packed top-down: #1001 | #1002 over #1004 | #1003
        fun bounds(n: String) = rule.onNodeWithText(n).fetchSemanticsNode().boundsInRoot
        assertTrue(bounds("#1001").left < bounds("#1002").left)
        assertEquals(bounds("#1002").left, bounds("#1004").left)
        assertTrue(bounds("#1004").top > bounds("#1002").top)
        assertTrue(bounds("#1003").left > bounds("#1004").left)
    }

    @Test
    fun anEmptyKitchenSaysSoAndTellsOfWaitingScheduledOrders() {
        admit(store = "empty-store")
        rule.onNodeWithText("There are no pending orders.").assertIsDisplayed()
        // Due in three hours with a 20-minute prep window, this order is not yet cookable, so a
        // notice is expected instead of a card.
        server.putOrder(scheduledOrder("later", "empty-store", dueInMinutes = 180, prep = 20))
        await(what = "waiting notice") {
            rule.waitForIdle()
            rule.onAllNodes(hasTextMatching(Regex("Nothing to cook yet.*"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun scheduledOrdersWaitInTheirSheet() {
        admit()
        rule.onNodeWithText("#1005").assertDoesNotExist()
        // The scheduled-orders button shows a count; matching both its description and the text
        // "1" checks that exactly one order is waiting.
        rule.onNode(hasContentDescription("Scheduled orders") and hasText("1")).performClick()
        rule.onNodeWithText("Scheduled").assertExists()
        rule.onNodeWithText("#1005").assertExists()
        // Prep starts 120 − 20 = 100 minutes from now, which is 1h40m; the seconds that pass after
        // seeding can make it read 1h39m.
        rule.onNode(hasTextMatching(Regex("in 1h (39|40)m"))).assertExists() // due in 120 min, 20 min prep lead
        rule.onNode(hasTextMatching(Regex("Due .*"))).assertExists()
        rule.onAllNodesWithText("1 item").assertCountEquals(3) // cards #1003, #1004 and the sheet's row
        rule.onNode(hasTextMatching(Regex("Today|Tomorrow"))).assertExists()
    }

    @Test
    fun theOrderSheetMarksItemsAndCompletesTheOrder() {
        admit(settings = mapOf("dismissTime" to 1.0))
        rule.onNodeWithText("#1002").performClick()
        rule.onNodeWithText("Complete Order").assertExists()
        // The item's text appears on two nodes, and the second one is clicked to toggle the item.
        rule.onAllNodes(hasTextMatching(Regex("Garlic Knots"))).fetchSemanticsNodes().size.let { assertEquals(2, it) }
        rule.onAllNodes(hasTextMatching(Regex("Garlic Knots")))[1].performClick()
        await(what = "item posted") {
            server.order("ord-1002")!!["items"]!!.jsonArray.single { it.jsonObject["order_item_id"]!!.jsonPrimitive.content == "i-4" }
                .jsonObject["is_completed"]?.jsonPrimitive?.boolean == true
        }
        rule.onNodeWithText("Complete Order").performClick()
        await(what = "order posted") { server.order("ord-1002")!!["order_status"]!!.jsonPrimitive.content == "completed" }
        rule.waitForIdle()
        rule.onNodeWithText("Complete Order").assertDoesNotExist()
        val app = rule.activity.application as KdsApplication
        // The order leaves the app's order list first, and the recomposed screen loses its card
        // after that.
        await(what = "card gone after the dismiss time") { app.repository.cloudSource.orders.value.none { it.orderId == "ord-1002" } }
        await(what = "card off the screen") { rule.waitForIdle(); rule.onAllNodesWithText("#1002").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theTopBarShowsTheConnectionAndRefreshesAndOpensSettings() {
        admit()
        rule.onNodeWithContentDescription("Connected").assertExists()
        rule.onNodeWithText("Connected").assertExists()
        // calls logs every REST request as "path body", so clearing it leaves only the requests
        // that Refresh causes.
        server.calls.clear()
        rule.onNodeWithContentDescription("Refresh").performClick()
        await(what = "pulled again") { server.calls.any { it.startsWith("/orders/list") } }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("Appearance").assertExists()
    }
}
