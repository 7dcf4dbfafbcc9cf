/*
 * Looks up an order card's recorded height by order id and returns a fixed fallback for orders
 * with no recorded height. It implements the function type, so it can be passed wherever a lambda
 * is expected.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bellaria.ockds.data.model.OcposOrder

class OrderHeightLookup(
    private val heights: SnapshotStateMap<String, Int>,
    private val fallback: Int,
) : (OcposOrder) -> Int {
    override fun invoke(order: OcposOrder): Int {
        val h = heights[order.orderId]
        return h ?: fallback
    }
}
