package com.bellaria.ockds.ui.main

import androidx.compose.runtime.Composable
import com.bellaria.ockds.ui.license.LicenseGateScreen
import com.bellaria.ockds.ui.settings.ConnectionPane
import com.bellaria.ockds.ui.settings.LicensePane

/**
 * Each route wraps one screen around the shared view model. Nothing is composed until the returned
 * lambda is invoked.
 */
fun KdsMainScreenRoutes(settings: KdsViewModel): @Composable () -> Unit = {
    KdsMainScreen(model = settings)
}

fun LicenseGateRoute(settings: KdsViewModel): @Composable () -> Unit = {
    LicenseGateScreen(model = settings)
}

fun ConnectionPaneRoute(settings: KdsViewModel): @Composable () -> Unit = {
    ConnectionPane(model = settings)
}

fun LicensePaneRoute(settings: KdsViewModel): @Composable () -> Unit = {
    LicensePane(model = settings)
}
