package com.bellaria.ockds.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.ui.settings.KEY_ALLOWED

// Remembers the measured height of each order card, keyed by order id.
fun orderHeightRecorder(
    heights: SnapshotStateMap<String, Int>,
    order: OcposOrder,
): (LayoutCoordinates) -> Unit = {
    val h = it.size.height
    if (h > 0) {
        // Zero heights are skipped, and the map is written only on change, because every write to
        // the snapshot map notifies its readers.
        if (heights[order.orderId] != h) heights[order.orderId] = h
    }
}

/**
 * The draft keeps the text exactly as typed. Only the trimmed text reaches the callback.
 */
fun trimmedTextInput(
    onChange: (String) -> Unit,
    draft: MutableState<String>,
): (String) -> Unit = {
    draft.value = it
    onChange(it.trim())
}

// Normalises a typed key: upper case, allowed characters only, at most 16 characters.
fun licenseKeyInput(
    licenseKey: MutableState<String>,
    keyError: MutableState<String?>,
): (String) -> Unit = { raw ->
    val cleaned = raw.uppercase()
        .filter { it in KEY_ALLOWED }
        .take(16)
    licenseKey.value = cleaned
    keyError.value = null
}
