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
    KdsMainScreen(settings = settings)
}

fun LicenseGateRoute(settings: KdsViewModel): @Composable () -> Unit = {
    LicenseGateScreen(settings = settings)
}

fun ConnectionPaneRoute(settings: KdsViewModel): @Composable () -> Unit = {
    ConnectionPane(settings = settings)
}

fun LicensePaneRoute(settings: KdsViewModel): @Composable () -> Unit = {
    LicensePane(settings = settings)
}
