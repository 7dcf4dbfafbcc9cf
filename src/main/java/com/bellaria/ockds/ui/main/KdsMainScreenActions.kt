package com.bellaria.ockds.ui.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.bellaria.ockds.data.model.OcposOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun KdsMainScreenActions(
    coroutineScope: CoroutineScope,
    sheetState: SheetState,
    selectedOrder: MutableState<OcposOrder?>,
): () -> Unit = {
    coroutineScope.launch {
        // The selection is cleared without waiting for the hide animation to finish.
        sheetState.hide()
    }
    selectedOrder.value = null
}

/**
 * Completion runs first because dismiss may clear selectedOrder. A null selection still reaches
 * completeOrder.
 */
fun KdsMainScreenActions(
    completeOrder: (OcposOrder?) -> Unit,
    dismiss: () -> Unit,
    selectedOrder: MutableState<OcposOrder?>,
): () -> Unit = {
    completeOrder(selectedOrder.value)
    dismiss()
}
