/*
 * Wraps EmptyState in a receiver-less composable lambda that captures the waiting count and
 * modifier.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal fun emptyStateContent(
    waiting: Int,
    modifier: Modifier,
): @Composable () -> Unit = {
    EmptyState(waiting, modifier)
}
