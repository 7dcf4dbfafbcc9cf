/*
 * Builds the order sheet's callbacks: closing it, completing the selected order and then closing
 * it, and toggling one item's done state. hideOrderSheet and orderAction both work on
 * selectedOrder. orderAction takes the dismiss callback, so completion always runs before the
 * sheet closes.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import android.util.Log
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The selection is cleared at once, while the launched hide runs later, so the sheet may still be
 * animating out after selectedOrder is null.
 */
fun hideOrderSheet(
    coroutineScope: CoroutineScope,
    sheetState: SheetState,
    selectedOrder: MutableState<OcposOrder?>,
): () -> Unit = {
    coroutineScope.launch {
        sheetState.hide()
    }
    selectedOrder.value = null
}

fun orderAction(
    completeOrder: (OcposOrder?) -> Unit,
    dismiss: () -> Unit,
    selectedOrder: MutableState<OcposOrder?>,
): () -> Unit = {
    completeOrder(selectedOrder.value)
    dismiss()
}

/** The item tap: marks the item done or not done locally, then posts it. */
fun orderSelect(model: KdsViewModel): (OcposOrder, OcposOrderItem) -> Unit = { order, item ->
    val source = model.repo.cloudSource
    val done = !item.isCompleted
    source.scope.launch {
        // The local state changes first so the tap shows at once. A failed post is only logged,
        // and the local change stays.
        source.applyItemStatus(order.orderId, item.id, done)
        runCatching { source.api.sendItemStatus(order.orderId, item.id, done) }
            .onFailure { Log.w("KdsMainScreen", "item status post failed: ${it.message}") }
    }
}
