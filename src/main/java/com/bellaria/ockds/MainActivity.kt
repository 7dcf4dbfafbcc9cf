/*
 * Sets up the app's only Compose screen and picks one of three views from the view model's licence
 * state: the launch screen, the licence gate, or the kitchen display. Appearance and licence state
 * are collected with lifecycle awareness, and the whole tree is themed by appearance. The
 * repository's cloud source is started through startRepository only after the licence lets the app
 * in. The updater gets the application context before any content is set.
 */
package com.bellaria.ockds

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bellaria.ockds.data.repository.KdsRepository
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.ui.license.LicenseGateScreen
import com.bellaria.ockds.ui.main.KdsMainScreen
import com.bellaria.ockds.ui.main.KdsViewModel
import com.bellaria.ockds.ui.main.LaunchScreen
import com.bellaria.ockds.ui.theme.AndroidKdsTheme
import com.bellaria.ockds.update.AppUpdater

/** The launcher activity: the licence gate, then the kitchen display. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is stored instead of the activity, so holding it in the updater
        // does not keep this activity alive across recreations.
        AppUpdater.appContext = applicationContext
        setContent {
            val model: KdsViewModel = viewModel()
            val appearance by model.appearance.collectAsStateWithLifecycle()
            val licenseState by model.licenseState.collectAsStateWithLifecycle()
            AndroidKdsTheme(appearance) {
                when (licenseState) {
                    LicenseState.Checking -> LaunchScreen()
                    LicenseState.NotActivated, is LicenseState.Locked -> LicenseGateScreen(model)
                    is LicenseState.Valid, is LicenseState.GracePeriod -> {
                        KdsMainScreen(model)
                        // Keyed on Unit, the effect runs each time this branch enters composition.
                        // Going to the gate and back runs it again, and startRepository's started
                        // flag turns that into a no-op.
                        LaunchedEffect(Unit) { startRepository(model.repo) }
                    }
                }
            }
        }
    }
}

/** Once the licence admits the app: marks the repository started and starts its cloud source. */
fun startRepository(repo: KdsRepository) {
    // The started flag turns repeat calls into no-ops, so re-entering the admitted branch does not
    // start the cloud source a second time.
    if (repo.started) return
    repo.started = true
    repo.cloudSource.start()
}
