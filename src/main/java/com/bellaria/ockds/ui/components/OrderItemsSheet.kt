/*
 * Shows one order's items in a modal bottom sheet and draws the delivery-platform badge.
 * OrderItemsSheet never changes an item itself. Tapping a row reports the order and item through
 * onSelect, and the header button calls onAction, so the done marks change only when the caller
 * passes a new order. Sections are flattened into one lazy list of header and item rows, with keys
 * that keep rows stable across updates. DeliveryChannelBadge maps the channel's icon key to a
 * Material icon.
 */
package com.bellaria.ockds.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TakeoutDining
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellaria.ockds.data.model.DeliveryChannel
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderItem
import com.bellaria.ockds.ui.main.orderSectionHeader

/** The order's items by section: tapping an item marks it done or not done; the action completes the order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderItemsSheet(
    order: OcposOrder,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
    onSelect: (OcposOrder, OcposOrderItem) -> Unit,
) {
    // onDismiss is called when the user drags the sheet away or taps outside it. The caller has to
    // stop composing this sheet in response.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the order number the row's remaining width, which keeps the
                // button at the end.
                Text(order.orderNumber, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Button(onClick = onAction) { Text("Complete Order") }
            }
            LazyColumn(Modifier.fillMaxWidth()) {
                // forEach emits into the LazyColumn builder, so each section adds its header and
                // then its item rows, in order.
                order.items.forEach { section ->
                    item(key = "s-${section.id}", content = orderSectionHeader(section))
                    // The "s-" and "i-" prefixes plus the section id keep a header and an item
                    // from sharing a key, and keep equal item ids in two sections apart.
                    // LazyColumn rejects duplicate keys, so item ids must be unique within a
                    // section.
                    items(section.items, key = { "i-${section.id}-${it.id}" }) { item ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onSelect(order, item) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The check mark and green tint show item.isCompleted. The green is
                            // the same value as OcposOrderStatus.COMPLETED's colour.
                            Icon(
                                if (item.isCompleted) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                contentDescription = if (item.isCompleted) "Done" else "Not done",
                                tint = if (item.isCompleted) Color(0xFF34A853) else Color.Gray,
                            )
                            Spacer(Modifier.width(12.dp))
                            // The quantity shows before the label, as "2×".
                            Text("${item.qty}×", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    item.label,
                                    fontSize = 16.sp,
                                    textDecoration = if (item.isCompleted) TextDecoration.LineThrough else TextDecoration.None,
                                )
                                // A modifier's quantity shows only when it is above one: qty 2
                                // renders "• 2× Extra cheese", and qty 1 renders "• Extra cheese".
                                item.modifierItems.forEach { mod ->
                                    Text("• ${if (mod.qty > 1) "${mod.qty}× " else ""}${mod.label}", fontSize = 13.sp, color = Color.Gray)
                                }
                                // Memos that are empty or only whitespace are hidden.
                                if (item.memo.isNotBlank()) Text("Memo: ${item.memo}", fontSize = 13.sp, color = Color(0xFFD93025))
                            }
                        }
                        // A divider follows every item row, including the last one of a section.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** The delivery platform's name with its icon, on a white pill. */
@Composable
fun DeliveryChannelBadge(channel: DeliveryChannel, modifier: Modifier = Modifier) {
    // Any icon key not listed falls back to the shopping bag icon.
    val icon = when (channel.iconKey) {
        "globe" -> Icons.Filled.Public
        "restaurant" -> Icons.Filled.Restaurant
        "car" -> Icons.Filled.DirectionsCar
        "bike" -> Icons.Filled.PedalBike
        "box" -> Icons.Filled.Inventory2
        "takeout" -> Icons.Filled.TakeoutDining
        "tray" -> Icons.Filled.DeliveryDining
        else -> Icons.Filled.ShoppingBag
    }
    // RoundedCornerShape(50) means 50 percent corners, which gives a pill at any height.
    Row(
        modifier.clip(RoundedCornerShape(50)).background(Color.White).padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and text use a fixed dark colour on the white pill, not theme colours, so the
        // badge looks the same in every appearance.
        Box(Modifier.size(16.dp)) { Icon(icon, contentDescription = null, tint = Color(0xFF1B1B1F)) }
        Spacer(Modifier.width(4.dp))
        Text(channel.displayName, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1B1B1F))
    }
}
