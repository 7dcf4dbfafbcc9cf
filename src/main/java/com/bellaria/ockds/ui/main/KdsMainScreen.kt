/*
 * Builds the kitchen display's main screen in Compose from the view model's flows of orders,
 * clock, connection state and policy. KdsMainScreen splits the orders at each recomposition into
 * orders still waiting for their prep start and orders for the kitchen. It passes the waiting list
 * to the top bar and the scheduled sheet, and both lists to the main content. A selected order
 * opens an items sheet, and the settings dialog is shown behind a flag. OrdersGrid sorts the
 * orders it gets and picks a card width from the screen width, then hands layout to
 * ordersGridContent.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.ui.components.OrderItemsSheet
import java.time.Instant

@Composable
fun EmptyState(waiting: Int, modifier: Modifier) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.Inventory2,
            contentDescription = null,
            modifier = Modifier.size(60.dp),
            tint = Color.Gray,
        )
        Spacer(Modifier.height(16.dp))
        // Any positive waiting count picks the scheduled-orders wording; zero or a negative count
        // falls back to the plain no-orders text.
        val message = if (waiting > 0) "Nothing to cook yet — scheduled orders are waiting." else "There are no pending orders."
        Text(
            text = message,
            color = Color.Gray,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun KdsMainScreen(model: KdsViewModel = viewModel()) {
    val orders by model.orders.collectAsStateWithLifecycle()
    val now by model.now.collectAsStateWithLifecycle()
    val connected by model.connected.collectAsStateWithLifecycle()
    val policy by model.policy.collectAsStateWithLifecycle()

    // The selection is kept as the MutableState holder itself, not just its delegated value, so
    // hideOrderSheet and orderAction receive the holder.
    val sheetOrderState = remember { mutableStateOf<OcposOrder?>(null) }
    var sheetOrder by sheetOrderState
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettingsDialog by showSettingsState
    var showScheduledSheet by remember { mutableStateOf(false) }

    val leadMinutes = policy.scheduledPrepLeadMinutes
    // Orders whose prep start still lies in the future wait in the scheduled list.
    val waitingOrders = remember(orders, now, leadMinutes) {
        orders.filter { order ->
            val start = order.prepStartAt(leadMinutes)
            // An order is waiting only if it has a prep start and the clock is strictly before it.
            // A start of 12:30 keeps the order waiting at 12:29, but at exactly 12:30 the check
            // fails and it moves to the kitchen list.
            start != null && now.isBefore(start)
        }.sortedWith(KdsMainViewModelHelper.orderComparator(KdsSortMode.TIME_ASC))
    }
    val kitchenOrders = remember(orders, now, leadMinutes) {
        // This is the exact complement of the waiting filter: orders with no prep start, or whose
        // start has been reached, land here, so each order is in exactly one list.
        orders.filter { order ->
            val start = order.prepStartAt(leadMinutes)
            start == null || !now.isBefore(start)
        }
    }

    // With skipPartiallyExpanded set, the order sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            KdsMainTopBar(
                connected = connected,
                orders = waitingOrders,
                model = model,
                onShowSettingsDialog = { showSettingsDialog = true },
                onShowScheduledSheet = { showScheduledSheet = true }
            )
        }
    ) { innerPadding ->
        KdsMainContent(
            modifier = Modifier.padding(innerPadding),
            kitchenOrders = kitchenOrders,
            waitingOrders = waitingOrders,
            now = now,
            policy = policy,
            onOrderClicked = { sheetOrder = it }
        )
    }

    if (showScheduledSheet) {
        ScheduledOrdersSheet(
            orders = waitingOrders,
            now = now,
            leadMinutes = leadMinutes,
            onDismissRequest = { showScheduledSheet = false }
        )
    }

    sheetOrder?.let { selected ->
        // Show the latest version of the selected order if it is still in the list.
        val live = orders.firstOrNull { it.orderId == selected.orderId } ?: selected
        val sheetDismiss = hideOrderSheet(scope, sheetState, sheetOrderState)
        OrderItemsSheet(
            order = live,
            sheetState = sheetState,
            onDismiss = sheetDismiss,
            onAction = orderAction({ it?.let { o -> model.repo.updateOrderStatus(o, OcposOrderStatus.COMPLETED) } }, sheetDismiss, sheetOrderState),
            onSelect = orderSelect(model = model)
        )
    }

    if (showSettingsDialog) {
        Dialog(
            onDismissRequest = { showSettingsDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // dialogContent returns a composable lambda, which is invoked here at once inside the
            // dialog.
            dialogContent(model, showSettingsState)()
        }
    }
}

@Composable
fun OrdersGrid(
    orders: List<OcposOrder>,
    now: Instant,
    policy: KdsPolicy,
    onOrderClicked: (OcposOrder) -> Unit,
    modifier: Modifier
) {
    // Keyed on orders only, so the newest-first sort reruns when the list changes, not on clock
    // ticks.
    val orderedGrid = remember(orders) {
        orders.sortedWith(KdsMainViewModelHelper.orderComparator(KdsSortMode.TIME_DESC))
    }
    val density = LocalDensity.current
    val windowConfig = LocalConfiguration.current

    val gutter = 12.dp
    val spaceVert = 10.dp
    val mediumThreshold = 380.dp
    val compactWidth: Dp = windowConfig.screenWidthDp.dp - 16.dp
    val preferredWidth: Dp = 350.dp
    // Screens narrower than 380dp get a card nearly the full width. At 360dp wide the card is
    // 344dp, while at 400dp it stays at the 350dp preferred width.
    val targetWidth: Dp = if (windowConfig.screenWidthDp.dp < mediumThreshold) compactWidth else preferredWidth
    val spaceVertPx = with(density) { spaceVert.roundToPx() }
    val guessHeightPx = with(density) { 260.dp.roundToPx() }
    // Remembered without keys, so its String-to-pixel entries outlive changes to the order list.
    // It is passed to ordersGridContent along with the 260dp fallback height in pixels.
    val columnHeights = remember { mutableStateMapOf<String, Int>() }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(8.dp),
        content = ordersGridContent(
            orderedGrid,
            spaceVertPx,
            guessHeightPx,
            gutter,
            columnHeights,
            targetWidth,
            spaceVert,
            now,
            policy,
            onOrderClicked
        )
    )
}
