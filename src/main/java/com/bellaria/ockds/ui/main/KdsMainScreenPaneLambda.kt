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
import androidx.compose.runtime.Composer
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
import com.bellaria.ockds.update.AppUpdateCardLambda9
import java.time.Instant

/** 共用的 content lambda：kind 0 為 KdsMainScreen 訂單區，kind 1 為設定頁（側欄 ＋ 內容窗格） */
@Suppress("UNCHECKED_CAST")
class KdsMainScreenPaneLambda private constructor(
    private val kind: Int,
    private val source: Any?,
    private val extra: Any?,
    private val firstState: State<*>,
    private val secondState: State<*>,
    private val selection: MutableState<*>
) : Function3<Any?, Any?, Any?, Any?> {
    /** 訂單區：items / displayOrders / tick / policy / selectedState 取自外層 captured */
    constructor(
        items: List<KdsOrder>,
        displayOrders: List<KdsOrder>,
        tick: State<Instant>,
        policy: State<KdsPolicy>,
        selectedState: MutableState<KdsOrder?>
    ) : this(0, items, displayOrders, tick, policy, selectedState)

    /** 設定頁：section 為目前選取的側欄項目 */
    constructor(
        section: MutableState<SettingsSection>,
        model: KdsViewModel,
        appearance: State<Appearance>,
        deviceName: State<String>,
        health: State<String>
    ) : this(1, model, health, appearance, deviceName, section)

    private val ordersContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        val items = source as List<KdsOrder>
        val displayOrders = extra as List<KdsOrder>
        if (items.isEmpty()) {
            // EmptyState gets displayOrders.size, which may be above zero even though items is
            // empty.
            EmptyState(displayOrders.size, Modifier.padding(innerPadding))
        } else {
            // tick and policy are read only when items is non-empty, so an empty screen does not
            // subscribe to tick.
            val tick = firstState.value as Instant
            val healthStatus = secondState.value as KdsPolicy
            // Without keys, the first callback is kept; it only writes to selection, which never
            // changes for this instance.
            val onSelect = remember {
                KdsMainScreenLambda9(selection as MutableState<KdsOrder?>, 0) as (KdsOrder) -> Unit
            }
            OrdersGrid(items, tick, healthStatus, onSelect, Modifier.padding(innerPadding))
        }
    }

    private val settingsContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        val model = source as KdsViewModel
        val section = selection as MutableState<SettingsSection>
        Row(Modifier.padding(innerPadding).fillMaxSize()) {
            Column(
                Modifier
                    .width(248.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                for (item in SettingsSection.entries) {
                    val selected = item == section.value
                    // Keyed by ordinal so each loop position keeps its own onClick, which is
                    // rebuilt if a different entry lands there.
                    val onClick = remember(item.ordinal) {
                        AppUpdateCardLambda9(4, item, section) as () -> Unit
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
                        val appearance = firstState.value as Appearance
                        // remember keeps one bound reference per model instead of a new one each
                        // recomposition.
                        val onAppearanceChange = remember(model) { model::setAppearance }
                        GeneralPreferencesPane(appearance, onAppearanceChange)
                    }
                    1 -> {
                        val deviceName = secondState.value as String
                        // In settings mode, extra holds the health state.
                        val health = (extra as State<String>).value
                        val onDeviceNameChange = remember(model) { model::setDeviceName }
                        DeviceSettingsPane(deviceName, health, onDeviceNameChange)
                    }
                    2 -> ConnectionPane(model)
                    3 -> LicensePane(model)
                    4 -> AboutPane()
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    /**
     * kind is fixed by the constructor used. 0 selects the orders area, and any other value
     * selects the settings page, so every cast below relies on that constructor's field mapping.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val content = if (kind == 0) ordersContent else settingsContent
        // content 經 Compose 編譯後即為 (PaddingValues, Composer, Int) 形式的函式
        (content as (PaddingValues, Composer, Int) -> Unit)(p1 as PaddingValues, p2 as Composer, p3 as Int)
        // Function3 requires a return value, so Unit is returned explicitly.
        return Unit
    }
}
