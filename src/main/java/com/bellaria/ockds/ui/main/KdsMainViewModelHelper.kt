/*
 * Builds the comparator that sorts the order cards, according to the chosen KdsSortMode.
 */
package com.bellaria.ockds.ui.main

import com.bellaria.ockds.data.model.OcposOrder

/** Order of the cards: by order time, oldest or newest first. */
enum class KdsSortMode { TIME_ASC, TIME_DESC }

object KdsMainViewModelHelper {
    /** Sorts by order time, ties by order number, in the given direction. */
    fun orderComparator(mode: KdsSortMode): Comparator<OcposOrder> {
        val ascending = compareBy<OcposOrder>({ it.orderDate }, { it.orderNumber })
        // reversed() flips both keys, so in TIME_DESC, orders with equal times also run by
        // descending order number.
        return if (mode == KdsSortMode.TIME_ASC) ascending else ascending.reversed()
    }
}
