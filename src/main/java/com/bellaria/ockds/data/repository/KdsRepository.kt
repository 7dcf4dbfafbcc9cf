/*
 * Builds the data layer in its constructor: a background scope, connection settings loaded from a
 * private prefs file, a KdsLicenseManager fed by three lazy providers, and a CloudDataSource over
 * all of them. Two collectors keep these in step: a licensed store id is written into the
 * connection, and each store id emission restarts the cloud source while started is true.
 */
package com.bellaria.ockds.data.repository

import android.content.Context
import com.bellaria.ockds.data.cloud.CloudDataSource
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.data.settings.SettingsStore
import com.bellaria.ockds.license.KdsLicenseManager
import com.bellaria.ockds.license.LicenseException
import com.bellaria.ockds.license.LicenseInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.bellaria.ockds.data.settings.CloudConnectionStore

/**
 * Single source of truth for the KDS Android data layer: owns the connection
 * settings, the license manager and the cloud data source.
 */
class KdsRepository(
    context: Context,
    val settings: SettingsStore,
) {
    /**
     * Gates every restart of cloudSource; nothing in this class sets it.
     */
    var started = false
    val scope: CoroutineScope
    val connection: CloudConnectionStore
    val license: KdsLicenseManager
    val cloudSource: CloudDataSource

    init {
        val applicationContext = context.applicationContext
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        // Connection settings: store id and WebSocket base, backed by their own prefs file.
        val store = CloudConnectionStore()
        val sharedPreferences = applicationContext
            .getSharedPreferences("ockds_connection", Context.MODE_PRIVATE)
        // The connection holds this prefs file; KdsRepositoryProvider index 2 reads the API base URL
        // from it.
        store.prefs = sharedPreferences
        // A missing key yields an empty string, so the store id flow never holds null.
        val storeId = MutableStateFlow(sharedPreferences.getString(CloudConnectionStore.STORE_ID_KEY, null) ?: "")
        store.storeIdState = storeId
        store.storeId = storeId.asStateFlow()
        // Drop the old store id key.
        if (sharedPreferences.contains("ocpos.kds.storeId")) {
            sharedPreferences.edit().remove("ocpos.kds.storeId").apply()
        }
        // ifBlank turns an empty or whitespace value into null so the default applies; the URL is
        // read once here and not refreshed.
        val wsUrl = sharedPreferences.getString("ocpos.aws.wsURL", null)?.ifBlank { null }
            ?: "wss://ws.kds.example/prod"
        store.websocketURL = MutableStateFlow(wsUrl).asStateFlow()
        connection = store

        // Providers read repository fields only when invoked, so passing this mid-init relies on
        // connection being assigned above.
        license = KdsLicenseManager(
            applicationContext,
            KdsRepositoryProvider(this, 0),
            KdsRepositoryProvider(this, 1),
            KdsRepositoryProvider(this, 2),
        )
        cloudSource = CloudDataSource(license, settings, connection)

        scope.launch {
            // A StateFlow replays its current value, so collection begins with the stored id.
            connection.storeId.collect(KdsRepositoryCollector(this@KdsRepository, 0))
        }
        scope.launch {
            license.state.collect(KdsRepositoryCollector(this@KdsRepository, 1))
        }
    }

    @Throws(LicenseException::class)
    suspend fun activateLicense(unlockCode: String): LicenseInfo {
        val info = license.activate(unlockCode)
        // A null store id becomes empty; if activate throws, no store id is written and no restart
        // happens.
        connection.setStoreId(info.storeId.orEmpty())
        if (started) {
            cloudSource.stop()
            // stop runs on the caller while start is launched, so this returns without waiting for
            // the source to come up.
            scope.launch { cloudSource.start() }
        }
        return info
    }

    fun updateOrderStatus(order: OcposOrder, status: OcposOrderStatus) {
        // The two launches run independently, with no ordering between the local update and the
        // post.
        cloudSource.scope.launch { cloudSource.applyStatus(order.orderId, status) }
        cloudSource.scope.launch { cloudSource.postStatus(order, status) }
    }
}
