package com.bellaria.ockds.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.ui.theme.Appearance
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Exposes the live KDS state to the UI as StateFlows (Compose consumes these via collectAsState()).
 */
class KdsViewModel(application: Application) : AndroidViewModel(application) {
    val repo = (application as KdsApplication).repository
    val settings = (application as KdsApplication).settings

    val orders = repo.cloudSource.orders
    val policy = repo.cloudSource.policy
    val connected = repo.cloudSource.isConnected
    val connectionStatus = repo.cloudSource.connectionStatus
    val licenseState = repo.license.state
    val storeId = repo.connection.storeId

    val deviceName = settings.deviceName
    val deviceId = settings.deviceId
    val appearance = settings.appearance

    // A wall clock that ticks every second.
    private val _now = MutableStateFlow(Instant.now())
    val now = _now.asStateFlow()

    init {
        // Runs until viewModelScope is cancelled when the ViewModel is cleared; delay() is the
        // suspension point where that cancellation takes effect.
        viewModelScope.launch {
            while (true) {
                _now.value = Instant.now()
                delay(1_000L)
            }
        }

        // Initial license check.
        viewModelScope.launch { repo.license.checkLicense() }
    }

    /** Activate the license. Returns success or the failure. */
    suspend fun activateLicense(key: String): Result<Unit> = runCatching {
        // Any exception thrown during activation becomes a failed Result; map discards the success
        // value, so callers see only Unit.
        repo.activateLicense(key)
    }.map { }

    // To Remove/Deactivate The License
    fun deactivateLicense() {
        val license = repo.license
        // apply() writes the preference asynchronously, while the state flow set below updates the
        // UI immediately.
        license.prefs.edit().remove("license-info").apply()
        license._state.value = LicenseState.NotActivated
        repo.connection.setStoreId("")
    }

    /** Pulls the store settings and the order changes again. */
    fun refresh() = repo.cloudSource.refresh()

    /** Asks the licence server again (Retry on the locked screen). */
    fun recheckLicense() {
        viewModelScope.launch { repo.license.checkLicense() }
    }

    /** Stores the theme choice; the app's theme follows at once. */
    fun setAppearance(appearance: Appearance) {
        settings.prefs.edit().putString("appearance", appearance.rawValue).apply()
        settings._appearance.value = appearance
    }

    fun setDeviceName(name: String) {
        val trimmed = name.trim()
        // Compares after trimming, so input differing only in surrounding whitespace causes no
        // write.
        if (trimmed == settings._deviceName.value) return
        settings.prefs.edit().putString("deviceName", trimmed).apply()
        settings._deviceName.value = trimmed
    }

}
