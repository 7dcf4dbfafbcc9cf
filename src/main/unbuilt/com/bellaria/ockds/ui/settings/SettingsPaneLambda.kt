/*
 * Two holders that compose a screen part again from stored arguments. SettingsPaneLambda calls
 * PaneScaffold with a title, subtitle and column content, and SettingsPaneLambda2 calls
 * ScheduledOrdersSheet with the scheduled list, device time and dismiss callback. Both ignore the
 * Int passed to invoke and pass the stored flags, with the low bit set, through
 * updateChangedFlags.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.bellaria.ockds.ui.main.ScheduledOrdersSheet
import java.time.Instant
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

class SettingsPaneLambda(
    private val title: String,
    private val subtitle: String,
    private val content: Function3<ColumnScope, Composer, Int, Unit>,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        // defaults is passed unchanged as PaneScaffold's last argument and is not merged into the
        // changed flags.
        PaneScaffold(
            title = title,
            subtitle = subtitle,
            content = content,
            composer,
            updateChangedFlags(changed or 1),
            defaults
        )
    }
}

class SettingsPaneLambda2(
    private val scheduled: List<*>,
    private val deviceNow: Instant?,
    private val deleteError: Int,
    private val onDismiss: Function0<Unit>,
    private val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        // The cast to List<AppliedOrder> checks no elements; each element's type is tested only
        // when the sheet uses it.
        @Suppress("UNCHECKED_CAST")
        ScheduledOrdersSheet(
            scheduled = scheduled as List<AppliedOrder>,
            deviceNow = deviceNow,
            deleteError,
            onDismiss = onDismiss,
            composer,
            updateChangedFlags(changed or 1)
        )
    }
}
