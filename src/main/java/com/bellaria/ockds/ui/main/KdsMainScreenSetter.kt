/*
 * Turns a MutableState into a plain setter callback, for an order selection or a text field.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.runtime.MutableState
import com.bellaria.ockds.data.model.OcposOrder

fun orderSetter(selectedOrder: MutableState<OcposOrder?>): (OcposOrder) -> Unit = {
    selectedOrder.value = it
}

fun textSetter(textState: MutableState<String>): (String) -> Unit = {
    textState.value = it
}
