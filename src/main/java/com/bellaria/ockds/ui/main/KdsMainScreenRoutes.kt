/*
 * Turns each of the four screens that take the view model into a parameterless composable lambda
 * bound to that model, so the screens can be passed as routes sharing one model instance.
 */
package com.bellaria.ockds.ui.main

import androidx.compose.runtime.Composable
import com.bellaria.ockds.ui.license.LicenseGateScreen
import com.bellaria.ockds.ui.settings.ConnectionPane
import com.bellaria.ockds.ui.settings.LicensePane

fun KdsMainScreenRoute(model: KdsViewModel): @Composable () -> Unit = {
    KdsMainScreen(model = model)
}

fun LicenseGateRoute(model: KdsViewModel): @Composable () -> Unit = {
    LicenseGateScreen(model = model)
}

fun ConnectionPaneRoute(model: KdsViewModel): @Composable () -> Unit = {
    ConnectionPane(model = model)
}

fun LicensePaneRoute(model: KdsViewModel): @Composable () -> Unit = {
    LicensePane(model = model)
}
