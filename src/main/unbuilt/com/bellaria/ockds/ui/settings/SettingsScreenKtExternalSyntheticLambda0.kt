/*
 * Draws the top section of the settings screen: a column holding a top app bar and a divider under
 * it. The classId field picks the body. Any value except 0 lays out the column, the bar and the
 * divider. That branch also builds a second instance of this class with classId 0 and passes it as
 * the bar's navigation icon. The classId 0 body draws an icon button whose click handler is
 * remembered from flag, action and state. Both bodies take the composer as the first argument and
 * the change mask as the second.
 */
package com.bellaria.ockds.ui.settings

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AppBarKt
import androidx.compose.material3.`BadgeKt$$ExternalSyntheticOutline0`
import androidx.compose.material3.DividerKt
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import com.bellaria.ockds.ui.theme.`ThemeKt$$ExternalSyntheticLambda0`

/**
 * Shared lambda class; [classId] selects which body runs:
 * 0 is the navigation icon button, anything else is the top bar column.
 */
class `SettingsScreenKt$$ExternalSyntheticLambda0`(
    @JvmField val flag: Boolean,
    @JvmField val action: Function0<*>,
    @JvmField val state: MutableState<*>,
    @JvmField val classId: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                // The body is skipped only when the low two bits of the mask equal 2 and the
                // composer allows skipping. For example, changed = 2 gives 2 and 3 = 2, so the
                // body is skipped while skipping is on; changed = 0 gives 0, so it runs.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(-434006856, changed, -1,
                                "com.bellaria.ockds.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:159)")
                    }
                    // Wrapping the remember in a keyed replaceable group keeps its slot lined up
                    // with the same stored value on each recomposition.
                    composer.startReplaceableGroup(-1746271574)
                    val invalid = composer.changed(flag) or composer.changed(action)
                    var remembered = composer.rememberedValue()
                    // The handler is rebuilt only when flag or action changed, or when no value is
                    // stored yet. Otherwise IconButton gets the same handler instance on each
                    // recomposition.
                    if (invalid || remembered == Composer.Empty) {
                        // The state is captured by the new handler but is not compared above, so a
                        // different state instance alone does not rebuild the handler.
                        remembered = `ThemeKt$$ExternalSyntheticLambda0`(flag, action, state)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    composer.endReplaceableGroup()
                    // The button's content is a shared singleton lambda, so only onClick varies
                    // between calls.
                    IconButtonKt.IconButton(onClick, null, false, null, null,
                            `ComposableSingletons$SettingsScreenKt`.`_lambda$_36602629`, composer, 196608, 30)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
            else -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(930050376, changed, -1,
                                "com.bellaria.ockds.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:155)")
                    }
                    // This group encloses the column node and everything emitted inside it.
                    composer.startReplaceableGroup(-483455358)
                    val modifier: Modifier.Companion = Modifier
                    val top: Arrangement.Vertical = Arrangement.Top
                    // The column stacks its children from the top, so the divider sits directly
                    // under the app bar.
                    val policy: MeasurePolicy = `BadgeKt$$ExternalSyntheticOutline0`.m(Alignment.Companion, top,
                            composer, 0, -1323940314)
                    // The key hash and the composition locals are read before the node exists so
                    // that they can be applied to it right after it is created or reused.
                    val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                    val currentCompositionLocalMap = composer.currentCompositionLocalMap
                    val nodeCompanion = ComposeUiNode.Companion
                    val constructor = nodeCompanion.Constructor
                    val materializer = LayoutKt.modifierMaterializerOf(modifier)
                    // A composer with no applier cannot emit layout nodes, so invalidApplier is
                    // reached before any node work.
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    // On first composition a new layout node is created from the constructor; on
                    // recomposition the existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val updater = Updater.constructor_impl(composer)
                    val setCompositeKeyHash = `BackEventCompat$$ExternalSyntheticOutline0`.m(nodeCompanion, updater,
                            policy, updater, currentCompositionLocalMap)
                    // The key hash is written again only for a new node or when the stored hash
                    // differs from the current one. This avoids a write on each recomposition.
                    if (updater.inserting || updater.rememberedValue() != currentCompositeKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(currentCompositeKeyHash, updater,
                                currentCompositeKeyHash, setCompositeKeyHash)
                    }
                    // The materializer applies the plain Modifier to the column node.
                    `BackEventCompat$$ExternalSyntheticOutline0`.m(0, materializer,
                            SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer,
                            2058660585)
                    val title: ComposableLambda = `ComposableSingletons$SettingsScreenKt`.`_lambda$_1820323590`
                    // The key -434006856 matches the trace key in the classId 0 branch, which this
                    // new instance runs for the navigation icon.
                    val navigationIcon: ComposableLambda = ComposableLambdaKt.composableLambda(composer, -434006856, true,
                            `SettingsScreenKt$$ExternalSyntheticLambda0`(flag, action, state, 0))
                    val defaults = TopAppBarDefaults
                    val theme = MaterialTheme
                    val stable = MaterialTheme.`$stable`
                    // Only the first color slot gets a value, the colour scheme's surface as the
                    // bar's background; the other four slots are passed as 0L.
                    AppBarKt.TopAppBar(title, null, navigationIcon, null, null,
                            defaults.topAppBarColors_zjMxDiM(theme.getColorScheme(composer, stable).getSurface_0d7_KjU(),
                            0L, 0L, 0L, 0L, composer, TopAppBarDefaults.`$stable` shl 15, 30), null, composer, 390, 90)
                    // The divider takes the theme's outlineVariant colour, so it follows light and
                    // dark schemes.
                    DividerKt.HorizontalDivider_9IZ8Weo(null, 0.0f,
                            theme.getColorScheme(composer, stable).getOutlineVariant_0d7_KjU(), composer, 0, 3)
                    if (`BadgeKt$$ExternalSyntheticOutline0`.m(composer)) {
                        traceEventEnd()
                    }
                }
            }
        }
        return Unit
    }
}
