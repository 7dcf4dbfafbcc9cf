/*
 * Builds composable lambdas with a receiver scope (RowScope, LazyItemScope or ColumnScope) that
 * callers drop into slots of larger layouts. Each factory captures its argument when it is called,
 * and the lambda reads that argument only when it is composed.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderSection
import com.bellaria.ockds.ui.settings.KeyValueRow
import java.time.LocalDate

/**
 * Shows a calendar icon followed by the count of scheduled orders. Only the list's size is used,
 * so two lists of the same length render the same badge.
 */
internal fun scheduledOrdersBadge(
    scheduledOrders: List<OcposOrder>,
): @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.DateRange,
        contentDescription = "Scheduled orders",
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = scheduledOrders.size.toString(),
        fontWeight = FontWeight.Bold
    )
}

/**
 * The background is applied before the padding, so the colored band covers the padded area and
 * spans the full width.
 */
internal fun orderSectionHeader(
    section: OcposOrderSection,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = section.title,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * LocalDate.now() is read each time the lambda composes, using the system default time zone, so
 * the label only changes on recomposition.
 */
internal fun scheduledDateHeader(
    date: LocalDate,
): @Composable LazyItemScope.() -> Unit = {
    val today = LocalDate.now()
    val label = when (date) {
        // The when branches compare by equality. If today is day d, then d shows "Today", d+1
        // shows "Tomorrow", and d+2 or any past date falls through to the ISO form from
        // toString().
        today -> "Today"
        today.plusDays(1L) -> "Tomorrow"
        else -> date.toString()
    }
    Text(
        text = label,
        modifier = Modifier.padding(top = 8.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The State's value is read inside the lambda, so the read happens while the row composes, and a
 * status change recomposes only this row.
 */
internal fun connectionStatusRow(
    connectionStatus: State<String>,
): @Composable ColumnScope.() -> Unit = {
    KeyValueRow("Status", connectionStatus.value)
}
