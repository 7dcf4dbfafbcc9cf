/*
 * Checks two plain rules behind the main screen without starting Android: the instant an order's
 * preparation starts, and the comparator that ranks orders for each sort mode.
 */
package com.bellaria.ockds.ui

import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.ui.main.KdsMainViewModelHelper
import com.bellaria.ockds.ui.main.KdsSortMode
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainRulesTest {
    private val due = Instant.parse("2026-12-16T12:00:00Z")

    @Test
    fun prepStartIsTheDueTimeLessThePrepWindow() {
        assertNull(OcposOrder(defaultPrepTime = 30).prepStartAt(20))
        val order = OcposOrder(scheduledFor = due, defaultPrepTime = 30)
        // With the due time at 12:00:00Z, a 20-minute lead gives 11:40:00Z, and a lead of 0 falls
        // back to the 30-minute default, giving 11:30:00Z.
        assertEquals(due.minusSeconds(20 * 60), order.prepStartAt(20))   // a positive lead wins
        assertEquals(due.minusSeconds(30 * 60), order.prepStartAt(0))    // else the order's default
        assertEquals(due, OcposOrder(scheduledFor = due).prepStartAt(-5)) // no window: the due time
    }

    @Test
    fun ordersSortByTimeThenNumber() {
        // a and b share a time, so the number breaks the tie, "1" (b) before "2" (a), while c
        // comes a minute later; descending reverses both keys, giving c, a, b.
        val a = OcposOrder(orderId = "a", orderNumber = "2", orderDate = due)
        val b = OcposOrder(orderId = "b", orderNumber = "1", orderDate = due)
        val c = OcposOrder(orderId = "c", orderNumber = "0", orderDate = due.plusSeconds(60))
        val asc = listOf(c, a, b).sortedWith(KdsMainViewModelHelper.orderComparator(KdsSortMode.TIME_ASC))
        assertEquals(listOf("b", "a", "c"), asc.map { it.orderId })
        val desc = listOf(b, c, a).sortedWith(KdsMainViewModelHelper.orderComparator(KdsSortMode.TIME_DESC))
        assertEquals(listOf("c", "a", "b"), desc.map { it.orderId })
    }
}
