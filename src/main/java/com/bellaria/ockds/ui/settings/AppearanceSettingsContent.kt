/*
 * Returns the Appearance settings section as a ColumnScope lambda instead of composing it
 * directly. When the lambda is composed, it renders a SettingsCard with one AppearanceCard for
 * each Appearance entry. The card equal to selected is marked, and a tap passes that card's option
 * to onSelect.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellaria.ockds.ui.theme.Appearance

// Appearance card: one selectable card per appearance option, laid out in a row.
fun AppearanceSettingsContent(
    selected: Appearance,
    onSelect: (Appearance) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    SettingsCard(
        title = "Appearance",
        subtitle = "Choose how the app looks.",
        icon = Icons.Filled.DarkMode,
        color = AccentGeneral,
    ) {
        // Every card gets weight 1f, so each takes an equal share of the width left after the 14dp
        // gaps.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Cards follow the enum's declaration order, and adding an entry narrows every card.
            Appearance.entries.forEach { option ->
                AppearanceCard(
                    option = option,
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
