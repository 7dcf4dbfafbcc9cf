/*
 * Shows a bottom sheet of scheduled orders grouped by local calendar day, with each row giving the
 * time to start preparing and how long until then. ScheduledOrdersSheet groups and sorts the
 * orders, then passes each one to ScheduledRow with the caller's now and leadMinutes. Day grouping
 * and every time label use the device's default zone. Nothing here ticks on its own, so the
 * countdown text only changes when the caller recomposes with a new now.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellaria.ockds.data.model.OcposOrder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// --- Scheduled orders detail sheet ---
private val StartTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault())
/**
 * Both formatters need withZone because an Instant has no hour or month fields, and formatting it
 * without a zone throws. The zone is read once, when these top-level values are first initialised.
 */
private val DueFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault())

/**
 * Lists every order in orders, even when it is empty, and shows orders.size as the header count.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduledOrdersSheet(
    orders: List<OcposOrder>,
    now: Instant,
    leadMinutes: Int,
    onDismissRequest: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a half
    // height first.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.DateRange,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Scheduled", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(
                    "${orders.size}",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                )
            }
            Spacer(Modifier.height(12.dp))
            // An empty list shows only a placeholder message, so the LazyColumn and its trailing
            // spacer are never built.
            if (orders.isEmpty()) {
                Text(
                    "No scheduled orders waiting.",
                    modifier = Modifier.padding(vertical = 40.dp),
                    color = Color.Gray,
                    fontSize = 16.sp,
                )
            } else {
                // LazyColumn keys must be unique across the whole list, so orderId values must not
                // repeat and must not match any "h-<date>" header key.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Group by scheduled date, ascending; unscheduled orders go last
                    val grouped = orders.groupBy { o ->
                        o.scheduledFor?.atZone(ZoneId.systemDefault())?.toLocalDate() ?: LocalDate.MAX
                    }
                    // An order with no scheduledFor is grouped under LocalDate.MAX, so toSortedMap
                    // places that group after every real date. For example, orders due Mar 3, Mar
                    // 1 and unscheduled come out as Mar 1, Mar 3, then the unscheduled group.
                    grouped.toSortedMap().forEach { (date, dayOrders) ->
                        item(key = "h-$date", content = scheduledDateHeader(date))
                        // Within one day, rows are ordered by due instant. compareBy ranks a null
                        // first, but nulls only occur in the LocalDate.MAX group.
                        val sorted = dayOrders.sortedWith(compareBy<OcposOrder> { it.scheduledFor })
                        sorted.forEach { order ->
                            item(key = order.orderId) {
                                ScheduledRow(order, now, leadMinutes)
                            }
                        }
                    }
                    // A bottom spacer stops the last row from sitting flush against the sheet
                    // edge.
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
    }
}

/**
 * Renders one order. It is given now instead of reading the clock, so its output depends only on
 * its arguments.
 */
@Composable
fun ScheduledRow(order: OcposOrder, now: Instant, leadMinutes: Int) {
    val prepStart = order.prepStartAt(leadMinutes)
    // toMinutes truncates toward zero, so 89 minutes 59 seconds gives 89. A null prep start falls
    // back to 0.
    val minutesUntilPrep = prepStart?.let { Duration.between(now, it).toMinutes().toInt() } ?: 0
    val secondary = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Big prep-start time
        Column(modifier = Modifier.width(104.dp)) {
            // The orange highlight covers anything 30 minutes or less away, including overdue and
            // missing prep times, which all give 30 or fewer minutes.
            Text(
                prepStart?.let { StartTimeFormatter.format(it) } ?: "—",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = if (minutesUntilPrep <= 30) Color(0xFFE8710A) else MaterialTheme.colorScheme.onSurface,
            )
            Text("start prep", color = secondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(order.orderNumber, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                order.deliveryChannel?.let { ch ->
                    Text(
                        ch.displayName,
                        modifier = Modifier
                            .clip(CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = secondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(4.dp))
                // For example, 45 gives "in 45m", 120 gives "in 2h", and 90 gives "in 1h 30m".
                // Zero or negative values give "starting now".
                val untilText = when {
                    minutesUntilPrep <= 0 -> "starting now"
                    minutesUntilPrep < 60 -> "in ${minutesUntilPrep}m"
                    minutesUntilPrep % 60 == 0 -> "in ${minutesUntilPrep / 60}h"
                    else -> "in ${minutesUntilPrep / 60}h ${minutesUntilPrep % 60}m"
                }
                Text(untilText, color = secondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The due line is left out for unscheduled orders instead of showing a placeholder.
            order.scheduledFor?.let { due ->
                Text("Due ${DueFormatter.format(due)}", color = secondary, fontSize = 13.sp)
            }
            // The count adds up the sizes of each entry's nested items list. For example, entries
            // holding 2 and 3 give "5 items", and exactly 1 drops the plural "s".
            val itemCount = order.items.sumOf { it.items.size }
            Text("$itemCount item${if (itemCount == 1) "" else "s"}", color = secondary, fontSize = 12.sp)
        }
    }
}
