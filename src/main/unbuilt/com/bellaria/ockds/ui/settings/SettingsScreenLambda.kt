/*
 * Builds the settings screen from two nested composable lambdas. The outer one fills the screen
 * with a Surface in the theme background color, and the inner one lays out a Scaffold whose top
 * bar and body are further lambdas. Both classes pass the same seven values down unchanged, and
 * the State holders are not read here, so their values are read only inside the nested lambdas.
 * Each level skips its body when its changed flags report nothing new and the composer is
 * skipping, and wraps its work in a trace section while tracing is on.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.bellaria.ockds.ui.main.KdsMainScreenLambda1
import com.bellaria.ockds.ui.main.KdsViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class SettingsScreenLambda(
    private val canGoBack: Boolean,
    private val onBack: Function0<Unit>,
    private val menuExpanded: MutableState<Boolean>,
    private val viewModel: KdsViewModel,
    private val isCompactWidth: State<Boolean>,
    private val settings: State<KdsSettings?>,
    private val serverOk: State<Boolean>
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1878965503,
                    changed,
                    -1,
                    "com.bellaria.ockds.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:151)"
                )
            }
            // composableLambda ties the inner lambda to this composer under a fixed key with
            // tracking on, so the same instance survives recomposition while its block is replaced
            // with the newly captured values.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                content = composableLambda(
                    composer,
                    776813700,
                    true,
                    SettingsScreenLambda2(
                        canGoBack,
                        onBack,
                        menuExpanded,
                        viewModel,
                        isCompactWidth,
                        settings,
                        serverOk
                    )
                )
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

class SettingsScreenLambda2(
    private val canGoBack: Boolean,
    private val onBack: Function0<Unit>,
    private val menuExpanded: MutableState<Boolean>,
    private val viewModel: KdsViewModel,
    private val isCompactWidth: State<Boolean>,
    private val settings: State<KdsSettings?>,
    private val serverOk: State<Boolean>
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    776813700,
                    changed,
                    -1,
                    "com.bellaria.ockds.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:152)"
                )
            }
            // The Scaffold container uses the same background color as the Surface around it.
            val containerColor = MaterialTheme.colorScheme.background
            // ctx is the same menuExpanded holder, shared by both the top bar lambda and the body
            // lambda.
            val ctx = menuExpanded

            // The top bar gets canGoBack, onBack and the menu holder; the body gets the menu
            // holder, the view model, the width flag, the settings and the server state.
            Scaffold(
                topBar = composableLambda(
                    composer,
                    930050376,
                    true,
                    SettingsScreenLambda0(canGoBack, onBack, ctx, 1)
                ),
                containerColor = containerColor,
                content = composableLambda(
                    composer,
                    -1663141869,
                    true,
                    KdsMainScreenLambda1(ctx, viewModel, isCompactWidth, settings, serverOk)
                )
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
