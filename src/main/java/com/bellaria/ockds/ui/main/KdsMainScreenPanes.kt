/*
 * Lays out the two bodies of the main screen: the order area and the settings page. KdsMainContent
 * chooses between the empty state and the order grid. SettingsContent draws a fixed-width sidebar
 * of SettingsSection entries beside the pane for the selected entry. The selected section lives in
 * a MutableState owned by the caller. The sidebar writes it and the pane switch reads it, so a
 * sidebar tap recomposes the pane.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellaria.ockds.data.model.KdsOrder
import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.ui.settings.AboutPane
import com.bellaria.ockds.ui.settings.ConnectionPane
import com.bellaria.ockds.ui.settings.DeviceSettingsPane
import com.bellaria.ockds.ui.settings.GeneralPreferencesPane
import com.bellaria.ockds.ui.settings.LicensePane
import com.bellaria.ockds.ui.settings.SettingsSection
import com.bellaria.ockds.ui.settings.SidebarRow
import com.bellaria.ockds.ui.theme.Appearance
import java.time.Instant

/** 訂單區：廚房訂單為空時顯示 EmptyState（含等待中的排程數），否則顯示 OrdersGrid */
@Composable
fun KdsMainContent(
    modifier: Modifier,
    kitchenOrders: List<KdsOrder>,
    waitingOrders: List<KdsOrder>,
    now: Instant,
    policy: KdsPolicy,
    onOrderClicked: (KdsOrder) -> Unit,
) {
        // Only the kitchen orders decide which view is shown, and the same modifier goes to
        // whichever one it is.
        if (kitchenOrders.isEmpty()) {
            // EmptyState gets waitingOrders.size, which may be above zero even though kitchenOrders
            // is empty.
            EmptyState(waitingOrders.size, modifier)
        } else {
            OrdersGrid(kitchenOrders, now, policy, onOrderClicked, modifier)
        }
    }

/** 設定頁：側欄 ＋ 內容窗格；section 為目前選取的側欄項目 */
@Composable
fun SettingsContent(
    innerPadding: PaddingValues,
    section: MutableState<SettingsSection>,
    model: KdsViewModel,
    appearance: State<Appearance>,
    deviceName: State<String>,
    deviceId: State<String>,
) {
        // innerPadding is applied first, so the sidebar, divider and pane all sit inside it.
        Row(Modifier.padding(innerPadding).fillMaxSize()) {
            Column(
                Modifier
                    .width(248.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Sidebar rows follow SettingsSection's declaration order, the same order the pane
                // switch below relies on.
                for (item in SettingsSection.entries) {
                    val selected = item == section.value
                    // Keyed by ordinal so each loop position keeps its own onClick, which is
                    // rebuilt if a different entry lands there.
                    val onClick = remember(item.ordinal) {
                        { section.value = item }
                    }
                    SidebarRow(item, selected, onClick)
                }
            }
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )
            // weight(1f) fills the width left after the 248dp sidebar and the 1dp divider.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Panes are picked by ordinal, so the numbers must follow the declaration order of
                // SettingsSection. Reordering the entries swaps panes, and adding a sixth entry
                // reaches else and throws.
                when (section.value.ordinal) {
                    0 -> {
                        // remember keeps one bound reference per model instead of a new one each
                        // recomposition.
                        val onAppearanceChange = remember(model) { model::setAppearance }
                        // appearance.value is read here, so a change to the appearance state
                        // recomposes this pane.
                        GeneralPreferencesPane(appearance.value, onAppearanceChange)
                    }
                    1 -> {
                        val onDeviceNameChange = remember(model) { model::setDeviceName }
                        DeviceSettingsPane(deviceName.value, deviceId.value, onDeviceNameChange)
                    }
                    // The connection and licence panes get the whole view model, not single
                    // values.
                    2 -> ConnectionPane(model)
                    3 -> LicensePane(model)
                    4 -> AboutPane()
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
