/*
 * Arranges orders into fixed-width columns that scroll horizontally, filling each column top to
 * bottom in list order until the next card would exceed the box's maximum height. Card heights
 * come from a lookup over the shared heights map, using guessHeightPx for cards without a recorded
 * height. The same map is passed to the recorder attached to each card's positioning callback.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.ui.components.OrderCard
import java.time.Instant

/**
 * Packing adds itemSpacing, in pixels, between cards, while the column draws verticalSpacing. The
 * computed columns match the drawn layout only when the two agree.
 */
internal fun ordersGridContent(
    baseOrders: List<OcposOrder>,
    itemSpacing: Int,
    guessHeightPx: Int,
    columnSpacing: Dp,
    heights: SnapshotStateMap<String, Int>,
    columnWidth: Dp,
    verticalSpacing: Dp,
    now: Instant,
    policy: KdsPolicy,
    onOrderClick: (OcposOrder) -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val maxHeight = constraints.maxHeight
    // guessHeightPx is the estimated height of a card not yet measured.
    val heightOf = remember(guessHeightPx) { OrderHeightLookup(heights, guessHeightPx) }
    // Packs the orders top to bottom into columns that fit the available height.
    val columns: List<List<OcposOrder>> = when {
        // With no orders there are no columns, so the Row is empty.
        baseOrders.isEmpty() -> {
            emptyList()
        }
        // With no usable height, every order gets its own column.
        maxHeight <= 0 -> baseOrders.map { listOf(it) }
        else -> {
            val built = mutableListOf<MutableList<OcposOrder>>()
            var current = mutableListOf<OcposOrder>()
            var height = 0

            // Worked example: with maxHeight 1000, itemSpacing 16 and heights 400, 500 and 300,
            // the first two fit (400 + 16 + 500 = 916). The third would reach 1232, so it starts a
            // new column at height 300.
            baseOrders.forEach { order ->

                val measured = heightOf(order)

                // The first card of a column is always accepted, even if it is taller than
                // maxHeight. That card then sits alone and is reachable through the column's
                // vertical scroll.
                if (current.isEmpty()) {
                    current.add(order)
                    height = measured
                } else {
                    val nextHeight = height + itemSpacing + measured

                    if (nextHeight <= maxHeight) {
                        current.add(order)
                        height = nextHeight
                    } else {
                        built.add(current)
                        current = mutableListOf(order)
                        height = measured
                    }
                }
            }

            // The loop only pushes a column when it overflows, so the last column is added here.
            if (current.isNotEmpty()) {
                built.add(current)
            }

            built
        }
    }
    Row(
        modifier = Modifier
            .fillMaxSize()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(columnSpacing),
        verticalAlignment = Alignment.Top
    ) {

        // Keying by the leading order's id keeps each column's scroll state with that order. The
        // "col" fallback applies only to an empty column, which the packing never produces.
        columns.forEachIndexed { colIndex, column ->
            key(column.firstOrNull()?.orderId ?: "col$colIndex") {

                Column(
                    modifier = Modifier
                        .width(columnWidth)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(verticalSpacing),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The per-order key ties each card's composition state to its order within a
                    // column.
                    column.forEach { order ->
                        key(order.orderId) {
                            // The Box wraps the card so the recorder sees the card's laid-out
                            // bounds.
                            Box(
                                modifier = Modifier.onGloballyPositioned(orderHeightRecorder(heights, order))
                            ) {
                                OrderCard(
                                    order = order,
                                    now = now,
                                    policy = policy,
                                    onClick = { onOrderClick(order) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
