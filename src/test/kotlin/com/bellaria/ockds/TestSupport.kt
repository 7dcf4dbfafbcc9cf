/*
 * Helpers shared by the Robolectric tests. standIn starts a KdsStandIn server from a seed file.
 * saveLicence and pointAt write the licence and connection SharedPreferences that the app reads.
 * newRepository and pointAppAt connect a repository to that server, and the prefs must be written
 * before a repository is built. await polls a condition while running the main looper, and
 * AppTestRule clears state that would otherwise leak between activity tests.
 */
package com.bellaria.ockds

import android.content.Context
import com.bellaria.ockds.data.repository.KdsRepository
import com.bellaria.ockds.data.settings.SettingsStore
import com.bellaria.ockds.license.LicenseInfo
import com.bellaria.ockds.stubs.KdsStandIn
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/**
 * Two distinct store ids. The seed holds orders for both, which lets tests switch from one store
 * to the other.
 */
const val STORE = "5a1d7c2e-91b4-4f0a-8d3e-2b6c9f1e7a40"
const val OTHER_STORE = "0e9b4a77-3c1f-4d2b-9a6e-5f8c1d2e3b10"

/** The stand-in on stubs/seed.json, its `kds` settings changed by [settings] (e.g. a short dismissTime). */
fun standIn(settings: Map<String, Double> = emptyMap(), updates: File? = null): KdsStandIn {
    val seed = Json.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject
    val row = seed.getValue("settings").jsonArray[0].jsonObject
    // Map plus lets the overrides win. For example, mapOf("dismissTime" to 0.5) replaces or adds
    // that key in setting_value and leaves every other key as seeded.
    val value = JsonObject(row.getValue("setting_value").jsonObject + settings.mapValues { JsonPrimitive(it.value) })
    // The rebuilt settings array holds only this first row, so any later rows in the seed are
    // dropped.
    val changed = JsonObject(seed + ("settings" to kotlinx.serialization.json.JsonArray(listOf(JsonObject(row + ("setting_value" to value))))))
    // Written to a temp file, so the shared seed file is never changed. deleteOnExit removes the
    // copy when the JVM ends.
    val file = File.createTempFile("seed", ".json").apply { writeText(changed.toString()); deleteOnExit() }
    return KdsStandIn(file, updates).start()
}

/**
 * The test's own call seeds a saved licence (the cloud API needs its key); no licence server admits it.
 */
fun saveLicence(context: Context, storeId: String?, lastValidatedAtMillis: Long = System.currentTimeMillis(), expiresAtMillis: Long? = null): LicenseInfo {
    // The key is 16 characters, the length the activation form requires. storeId may be null to
    // model a licence with no store.
    val info = LicenseInfo(
        keyCode = "TESTKEY000000001", tenantId = "tenant-1", tenantName = "Bellaria", dataSchema = "s1",
        deviceType = "KDS", expiresAtMillis = expiresAtMillis, lastValidatedAtMillis = lastValidatedAtMillis,
        features = mapOf("kds" to true), storeId = storeId, storeName = "Bellaria Downtown",
    )
    // Uses commit() rather than apply(), so the licence is stored before the call returns and the
    // next read sees it.
    context.getSharedPreferences("ockds_license", Context.MODE_PRIVATE).edit()
        .putString("license-info", Json.encodeToString(LicenseInfo.serializer(), info)).commit()
    return info
}

/** Points the connection settings (ockds_connection prefs) at the stand-in. */
fun pointAt(context: Context, server: KdsStandIn) {
    // All three URLs come from the same server, so REST, WebSocket and update checks all reach one
    // local process.
    context.getSharedPreferences("ockds_connection", Context.MODE_PRIVATE).edit()
        .putString("ocpos.aws.baseURL", server.baseUrl)
        .putString("ocpos.aws.wsURL", server.wsUrl)
        .putString("ocpos.update.manifestURL", "${server.updatesUrl}/latest.json")
        .commit()
}

/** A repository built after the settings were written, as the app builds it at start. */
fun newRepository(context: Context): KdsRepository = KdsRepository(context, SettingsStore(context))

/**
 * The app's repository was built when the application started, before the test could write the
 * connection prefs; it reads the WebSocket URL only then, so it is handed the new one here.
 */
fun pointAppAt(app: KdsApplication, server: KdsStandIn) {
    pointAt(app, server)
    app.repository.connection.websocketURL = MutableStateFlow(server.wsUrl)
}

/** Polls [condition] (idling the main looper) until it holds, failing after [timeoutMs]. */
fun await(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    // The condition is checked before the timeout, so one that already holds returns at once. With
    // the defaults, the loop runs at most about 500 rounds of 20 ms sleeps plus looper idling.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Idling the main looper runs work that the code under test posted to the main thread, and
        // the condition often depends on that work.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * For activity tests. Before: AndroidViewModelFactory keeps the first Application it saw in a static,
 * while each Robolectric test has an Application of its own, so it is cleared ahead of the activity
 * rule. After: the app's cloud source is stopped, so no reconnect loop outlives its test.
 */
class AppTestRule : org.junit.rules.ExternalResource() {
    override fun before() {
        // Reflection sets the private static field to null. For a static field, set ignores its
        // first argument.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * This rule is the outer one, so this runs after the activity rule has finished.
     */
    override fun after() {
        (androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>() as KdsApplication)
            .repository.cloudSource.stop()
    }
}
