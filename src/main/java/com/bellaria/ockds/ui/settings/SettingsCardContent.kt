/*
 * Returns the card body as a lambda instead of composing it directly. When the lambda is composed,
 * it stacks a header row and then the caller's content in a column with 20dp padding and 14dp
 * between children. The header puts a SquircleIcon beside a tightly spaced title and subtitle
 * column.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Body of a settings card: icon, title and optional subtitle header, followed by the card's content.
fun SettingsCardContent(
    content: @Composable ColumnScope.() -> Unit,
    icon: ImageVector,
    color: Color,
    title: String,
    subtitle: String?,
): @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(20.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // color is passed only to the icon, while the title always uses onSurface and the
            // subtitle uses onSurfaceVariant.
            SquircleIcon(icon, color)
            Column(
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // A null subtitle emits no Text, so the header then holds just the title and no
                // 1dp gap appears under it.
                subtitle?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // content is called inside this Column, so whatever it emits becomes a sibling of the
        // header and gets the same 14dp spacing.
        content()
    }
}
