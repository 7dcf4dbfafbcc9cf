/*
 * Renders one order as a kitchen-display card. The card has a timer header whose color moves
 * through four policy colors as minutes pass since the prep anchor, then a type and open-time row,
 * an optional scheduled banner, a blinking memo, and each section's items with their modifiers.
 * OrderCard does not tick by itself: the timer and the color only advance when the caller
 * recomposes it with a newer `now`. MemoRow and StatusPill are leaf pieces it draws, and
 * toComposeColor turns the policy's colors into Compose colors. Both formatters use the device's
 * default zone, so every clock time shown follows the device setting.
 */
package com.bellaria.ockds.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.data.model.OcposColor
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.data.model.OcposOrderType

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

/**
 * Formats on a 12-hour clock with seconds and an AM/PM marker. The zone is required because an
 * Instant carries none, and formatting hour fields from an Instant without a zone throws.
 */
val LocalTimeFormatter = DateTimeFormatter
    .ofPattern("hh:mm:ss a")
    .withZone(ZoneId.systemDefault())

/**
 * Abbreviated month, day, and an hour without a leading zero; only the scheduled banner uses it.
 */
val LocalDateTimeFormatter = DateTimeFormatter
    .ofPattern("MMM d, h:mm a")
    .withZone(ZoneId.systemDefault())

/** Background color of the scheduled-time banner. */
val ScheduledBlue = Color(0xFF1565C0)

/**
 * Blinks the memo by flipping its alpha between 1 and 0 every two seconds. Hiding it by alpha,
 * rather than removing the Text, keeps the row's size fixed so the card below does not jump.
 */
@Composable
fun MemoRow(memo: String) {
    // This state is not keyed by memo, so a new memo keeps whatever visibility the old one had
    // when the effect restarts.
    var visible by remember { mutableStateOf(true) }
    // Keyed by memo, so a changed memo cancels and restarts the loop. The coroutine is cancelled
    // when the row leaves composition, which is the only way the loop ends.
    LaunchedEffect(memo) {
        while (true) {
            delay(2_000)
            visible = !visible
        }
    }
    // The 50 dp start padding matches the modifier bullets, so memos line up under the item label
    // rather than under the quantity badge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 50.dp, end = 12.dp, top = 4.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Memo: $memo",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFD93025).copy(alpha = if (visible) 1f else 0f),
        )
    }
}

/**
 * Draws one order. `now` is supplied from outside and drives both the elapsed timer and the
 * threshold color. `onClick` fires on a tap anywhere on the card.
 */
@Composable
fun OrderCard(
    order: OcposOrder,
    now: Instant,
    policy: KdsPolicy,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val orderType = order.orderType
    val openedAt = order.orderDate
    val status = order.orderStatus
    val memo = order.orderMemo

    // The timer and threshold color count from the prep start time,
    // falling back to the order date when there is none.
    val prepAnchor = remember(order, policy.scheduledPrepLeadMinutes) {
        // Remembered under the order and the lead minutes, so it is recomputed only when either of
        // those changes.
        order.prepStartAt(policy.scheduledPrepLeadMinutes) ?: openedAt
    }
    val delayMinutes = remember(prepAnchor, now) {
        // Negative spans clamp to 0, so an anchor still in the future reads as 0 minutes.
        // toMinutes truncates, so 119 seconds counts as 1 minute.
        maxOf(0, Duration.between(prepAnchor, now).toMinutes()).toInt()
    }

    // Bands are tested in order with strict less-than and assume ascending thresholds. With
    // 5/10/15, a delay of 4 gives the first color, 5 the second, 14 the third, and 15 or more the
    // fourth.
    val dynamicColor = when {
        delayMinutes < policy.firstThresholdMinutes -> {
            policy.firstColor.toComposeColor()
        }
        delayMinutes < policy.secondThresholdMinutes -> {
            policy.secondColor.toComposeColor()
        }
        delayMinutes < policy.thirdThresholdMinutes -> {
            policy.thirdColor.toComposeColor()
        }
        else -> {
            policy.fourthColor.toComposeColor()
        }
    }

    // Counts item lines, not quantities: one line with qty 3 adds 1.
    val totalItems = order.items.sumOf { it.items.size }

    // Drives the temporary dimming of the status pill. It is not keyed, so it survives
    // recompositions and status changes.
    var orderFinished by remember {
        mutableStateOf(false)
    }

    // Restarts whenever status changes. On COMPLETED it dims the pill for 60 seconds and then
    // restores it. If status changes sooner, the effect is cancelled with the flag still true, but
    // statusAlpha also requires COMPLETED, so the pill is not dimmed.
    LaunchedEffect(status) {
        if (status == OcposOrderStatus.COMPLETED) {
            orderFinished = true
            delay(60000) // 1 minute wait
            orderFinished = false
        }
    }

    // Dims only during that first minute after completion; every other case is fully opaque.
    val statusAlpha = when {
        status == OcposOrderStatus.COMPLETED && orderFinished -> 0.3f
        else -> 1f
    }

    // The border reuses the threshold color at 30% alpha. clickable comes after clip, so the touch
    // ripple stays inside the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(2.dp, dynamicColor.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .background(dynamicColor)
                .padding(12.dp)
        ) {
            // weight(1f) gives this column all the spare width, which pushes the timer Text to the
            // right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ){
                    Text(
                        text = order.orderNumber,
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp,
                        color = Color.White
                    )

                    // The table number is shown only for dine-in orders that actually have one.
                    if (orderType == OcposOrderType.DINE_IN && order.tableNumber.isNotBlank()) {
                        Spacer(modifier = Modifier.width(8.dp)) // Add some space between table num and order num
                        Text(
                            text = order.tableNumber,
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                            color = Color.White
                        )
                    }

                    Spacer(modifier = Modifier.width(8.dp)) // Add some space between order num and badge
                    StatusPill(status = status, alpha = statusAlpha)
                }

                // The count line is omitted for an order with no item lines.
                if (totalItems > 0) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "$totalItems ${if (totalItems == 1) "item" else "items"}",
                        fontSize = 13.sp,
                        color = Color.White.copy(alpha = 0.9f)
                    )
                }
            }

            // Measured in seconds from the same anchor, unlike the minute-based color, and clamped
            // at 0. For example, 3725 s shows 1:02:05, 125 s shows 2:05, and 42 s shows 42.
            val orderDelaySeconds = maxOf(0, Duration.between(prepAnchor, now).seconds)
            val hours = orderDelaySeconds / 3600
            val minutes = (orderDelaySeconds % 3600) / 60
            val seconds = orderDelaySeconds % 60
            Text(
                text = if (hours > 0) {
                    // Show hh:mm:ss format
                    String.format("%d:%02d:%02d", hours, minutes, seconds)
                } else if (minutes > 0) {
                    // Show mm:ss format
                    String.format("%d:%02d", minutes, seconds)
                } else {
                    // Show just seconds
                    "${seconds}"
                },
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                color = Color.White,
                fontSize = 20.sp,
            )
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .background(dynamicColor.copy(alpha = 0.7f))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Used as an expression, this when must cover every OcposOrderType, so adding a new
            // type fails compilation until it gets a label here.
            val typeLabel = when (orderType) {
                OcposOrderType.DINE_IN -> "Dine-In"
                OcposOrderType.QUICK -> "Quick Order"
                OcposOrderType.TAKEOUT -> "Take-out"
                OcposOrderType.DRIVE_THRU -> "Drive Thru"
                OcposOrderType.DELIVERY -> "Delivery"
            }
            Text(
                text = typeLabel,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White.copy(alpha = 0.95f)
            )

            // The channel badge is drawn only when the order has a delivery channel.
            order.deliveryChannel?.let { channel ->
                DeliveryChannelBadge(channel, modifier = Modifier.padding(start = 8.dp))
            }

            // Add a spacer to push the time label to the right edge
            Spacer(modifier = Modifier.weight(1f))

            // Shows the order date, not the prep anchor, so this clock time can differ from where
            // the timer starts counting.
            val openedTimeLabel = LocalTimeFormatter.format(openedAt)
            Text(
                text = openedTimeLabel,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White.copy(alpha = 0.95f)
            )
        }

        // "Scheduled for" banner — only shown for non-ASAP orders with a scheduled time.
        order.scheduledFor
            ?.takeIf { !order.isAsap }
            ?.let { scheduledAt ->
                Text(
                    text = "Scheduled · ${LocalDateTimeFormatter.format(scheduledAt)}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ScheduledBlue)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
                // The divider sits inside the let, so it appears only together with the banner.
                HorizontalDivider()
            }

        if (memo.isNotBlank()) {
            // The card-level memo gets extra padding around MemoRow's own padding; item memos
            // below do not.
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                MemoRow(memo)
            }
            HorizontalDivider()
        }

        // Each section draws a tinted header and a divider, then its items, with a divider after
        // every item.
        order.items.forEach { section ->
            // Section header
            Text(
                text = section.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
            HorizontalDivider()
            section.items.forEach { item ->
                Column(verticalArrangement = Arrangement.Top) {
                    // Item Row
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        // Check mark for completed items
                        if (item.isCompleted) {
                            // A completed item shows this check, a gray quantity badge, and a
                            // faded, struck-through label. Open items use the current threshold
                            // color for the badge.
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = "Completed",
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFF34A853)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }

                        // Quantity badge
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(
                                    if (item.isCompleted)
                                        Color.Gray
                                    else
                                        dynamicColor
                                )
                                .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = item.qty.toString(),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.White
                            )
                        }

                        Spacer(modifier = Modifier.width(10.dp))

                        // Item label
                        Text(
                            text = item.label,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            color = if (item.isCompleted)
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            else
                                MaterialTheme.colorScheme.onSurface,
                            textDecoration = if (item.isCompleted)
                                androidx.compose.ui.text.style.TextDecoration.LineThrough
                            else
                                androidx.compose.ui.text.style.TextDecoration.None,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // The quantity prefix appears only above 1: qty 2 gives "• 2× label", while
                    // qty 1 or 0 gives "• label".
                    item.modifierItems.forEach { mod ->
                        val prefix = if (mod.qty > 1) "${mod.qty}× " else ""
                        Text(
                            text = "• $prefix${mod.label}",
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 50.dp, end = 12.dp, top = 2.dp, bottom = 4.dp)
                        )
                    }

                    // Memo display for items
                    if (item.memo.isNotBlank()) {
                        // Placed directly in the item column, so MemoRow's 50 dp start padding
                        // aligns it with the modifier bullets.
                        MemoRow(item.memo)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * Shows the status constant's name as is on its own color. `alpha` replaces that color's alpha
 * rather than scaling it. RoundedCornerShape(50) is a percentage, which gives fully rounded ends.
 */
@Composable
fun StatusPill(status: OcposOrderStatus, alpha: Float) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(status.color.copy(alpha = alpha))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(
            text = status.name,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White
        )
    }
}

/** Converts to a Compose Color, clamping each channel to 0..1. */
fun OcposColor.toComposeColor(): Color = Color(
    red = red.toFloat().coerceIn(0f, 1f),
    green = green.toFloat().coerceIn(0f, 1f),
    blue = blue.toFloat().coerceIn(0f, 1f),
)
