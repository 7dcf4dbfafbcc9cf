/*
 * Wraps the orders grid, a single order card and the order items sheet as composable lambdas that
 * capture their arguments when built. Later changes to those values are not seen unless the lambda
 * is built again. Each wrapper forwards its arguments to the component, renaming only where the
 * component's parameter name differs.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderItem
import com.bellaria.ockds.ui.components.OrderCard
import com.bellaria.ockds.ui.components.OrderItemsSheet
import java.time.Instant

/**
 * Each of these returns a composable lambda and draws nothing until that lambda is invoked inside
 * composition.
 */
fun ordersGridPanel(
    orders: List<OcposOrder>,
    now: Instant,
    policy: KdsPolicy,
    onOpenOrder: (OcposOrder) -> Unit,
    modifier: Modifier,
) = @Composable {
    // onOpenOrder is passed as the grid's onOrderClicked.
    OrdersGrid(
        orders = orders,
        now = now,
        policy = policy,
        onOrderClicked = onOpenOrder,
        modifier = modifier,
    )
}

fun orderCardPanel(
    order: OcposOrder,
    now: Instant,
    policy: KdsPolicy,
    onClick: () -> Unit,
    modifier: Modifier,
) = @Composable {
    OrderCard(
        order = order,
        now = now,
        policy = policy,
        onClick = onClick,
        modifier = modifier,
    )
}

fun orderItemsSheetPanel(
    order: OcposOrder,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onComplete: () -> Unit,
    onSelect: (OcposOrder, OcposOrderItem) -> Unit,
) = @Composable {
    // The sheet receives onComplete under the name onAction, and onSelect as given, so item taps
    // reach the caller's handler unchanged.
    OrderItemsSheet(
        order = order,
        sheetState = sheetState,
        onDismiss = onDismiss,
        onAction = onComplete,
        onSelect = onSelect,
    )
}
