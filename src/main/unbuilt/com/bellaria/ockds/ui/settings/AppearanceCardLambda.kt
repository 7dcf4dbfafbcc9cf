/*
 * Calls AppearanceCard again with the appearance, dynamic-color flag, callback and modifier it
 * captured, so the card can be composed from a plain (Composer, Int) function. The incoming Int is
 * ignored and the stored flags are used instead, with the low bit set before updateChangedFlags;
 * for example, 4 becomes 5.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.bellaria.ockds.ui.theme.Appearance
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class AppearanceCardLambda(
    private val appearance: Appearance,
    private val useDynamicColor: Boolean,
    private val onDynamicColorChange: Function0<Unit>,
    private val modifier: Modifier,
    private val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        AppearanceCard(
            appearance = appearance,
            useDynamicColor = useDynamicColor,
            onDynamicColorChange = onDynamicColorChange,
            modifier = modifier,
            composer,
            updateChangedFlags(changed or 1)
        )
    }
}
