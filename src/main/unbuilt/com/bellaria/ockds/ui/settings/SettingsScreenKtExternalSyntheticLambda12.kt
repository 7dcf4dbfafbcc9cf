/*
 * Provides two bodies for the settings screen, selected by classId, and reads the three untyped
 * fields differently in each. With 0, the fields are three State objects, and the body emits a
 * Store card and a Cloud card that share the connection accent. The Store card's content gets the
 * first two states, and the Cloud card's content gets the third. Any other value treats the fields
 * as a device id and two click callbacks. It lays out a row with an outlined button and a filled
 * button 12 dp apart, then shows the device id after the row.
 */
package com.bellaria.ockds.ui.settings

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.`BadgeKt$$ExternalSyntheticOutline0`
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import com.bellaria.ockds.ui.main.`KdsMainScreenKt$$ExternalSyntheticLambda15`

/**
 * Shared lambda class; [classId] 0 builds the connection pane cards,
 * anything else builds the locked content's button row.
 */
class `SettingsScreenKt$$ExternalSyntheticLambda12`(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val classId: Int
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId) {
            0 -> {
                // The casts fix the field order: store, store detail, then cloud. Passing them in
                // another order changes which card reads which state.
                val storeState = first as State<*>
                val storeDetailState = second as State<*>
                val cloudState = third as State<*>
                val composer = p2 as Composer
                val changed = p3 as Int
                // As in the other branch, the body is skipped only when the mask and 0x11 equals
                // 16 and the composer allows skipping.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(-1283530721, changed, -1,
                                "com.bellaria.ockds.ui.settings.ConnectionPane.<anonymous> (SettingsScreen.kt:541)")
                    }
                    val filled = Icons.Filled
                    val storefront: ImageVector = filled.Storefront
                    val accent = SettingsScreenKt.AccentConnection
                    // Both cards carry a subtitle, unlike the device card, which passes null
                    // there.
                    SettingsScreenKt.SettingsCard_T042LqI("Store", storefront, accent,
                            "Which store's orders this KDS displays. Assigned by the license key.",
                            ComposableLambdaKt.composableLambda(composer, 2136680723, true,
                            `SettingsScreenKt$$ExternalSyntheticLambda16`(2, storeState, storeDetailState)), composer, 28038, 0)
                    // The Cloud card reuses the icon set read above and the same accent, so the
                    // two cards look alike apart from icon and text.
                    SettingsScreenKt.SettingsCard_T042LqI("Cloud", filled.Link, accent,
                            "Realtime order feed from the cloud.",
                            ComposableLambdaKt.composableLambda(composer, 1255150794, true,
                            `KdsMainScreenKt$$ExternalSyntheticLambda15`(cloudState, 3)), composer, 28038, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
            else -> {
                // In this branch the first field must be a String and the other two zero-argument
                // callbacks, otherwise the casts throw.
                val deviceId = first as String
                val onOutlinedClick = second as Function0<*>
                val onButtonClick = third as Function0<*>
                val composer = p2 as Composer
                val changed = p3 as Int
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(355661621, changed, -1,
                                "com.bellaria.ockds.ui.settings.LockedContent.<anonymous> (SettingsScreen.kt:791)")
                    }
                    val spacing: Arrangement.HorizontalOrVertical = `BadgeKt$$ExternalSyntheticOutline0`.m(12.0f,
                            Arrangement, composer, 693286680)
                    val modifier: Modifier.Companion = Modifier
                    // Row children are placed along the top edge, with the 12 dp spacing set up
                    // above between the two buttons.
                    val policy: MeasurePolicy = RowKt.rowMeasurePolicy(spacing, Alignment.Top,
                            composer, 6)
                    composer.startReplaceableGroup(-1323940314)
                    val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                    val currentCompositionLocalMap = composer.currentCompositionLocalMap
                    val nodeCompanion = ComposeUiNode.Companion
                    val constructor = nodeCompanion.Constructor
                    val materializer = LayoutKt.modifierMaterializerOf(modifier)
                    // Emitting the row node needs an applier, so invalidApplier is reached before
                    // any node work.
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    // The row node is created on first composition and reused on later ones.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val updater = Updater.constructor_impl(composer)
                    val setCompositeKeyHash = `BackEventCompat$$ExternalSyntheticOutline0`.m(nodeCompanion, updater,
                            policy, updater, currentCompositionLocalMap)
                    // The key hash is written only for a new node or when the stored hash no
                    // longer matches.
                    if (updater.inserting || updater.rememberedValue() != currentCompositeKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(currentCompositeKeyHash, updater,
                                currentCompositeKeyHash, setCompositeKeyHash)
                    }
                    `BackEventCompat$$ExternalSyntheticOutline0`.m(0, materializer,
                            SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer,
                            2058660585)
                    // The outlined button uses the second field as its click handler, and the
                    // filled button uses the third. Both have 12 dp rounded corners.
                    ButtonKt.OutlinedButton(onOutlinedClick, null, false,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12.0f)), null, null,
                            null, null, null, `ComposableSingletons$SettingsScreenKt`.`_lambda$_1580062581`, composer,
                            805306368, 502)
                    ButtonKt.Button(onButtonClick, null, false,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12.0f)), null, null,
                            null, null, null, `ComposableSingletons$SettingsScreenKt`.`_lambda$_1829826167`, composer,
                            805306368, 502)
                    // The row node and the groups around it are closed here, so DeviceIdInline is
                    // emitted after the row rather than inside it.
                    composer.endReplaceableGroup()
                    composer.endNode()
                    composer.endReplaceableGroup()
                    composer.endReplaceableGroup()
                    // The device id from the first field is shown under the buttons; its
                    // formatting is left to DeviceIdInline.
                    SettingsScreenKt.DeviceIdInline(composer, 0, deviceId)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
        }
        return Unit
    }
}
