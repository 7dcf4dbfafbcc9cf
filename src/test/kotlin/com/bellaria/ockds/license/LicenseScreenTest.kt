/*
 * Exercises the licence screens inside a launched MainActivity: the activation form, the locked
 * screen and the licence pane in settings. AppTestRule applies before the compose rule starts the
 * activity. Most tests point the app at a standIn server and read its recorded calls, while one
 * uses its own MockWebServer so that activation can succeed. Tests that need a state the server
 * cannot give set license._state directly and then drive the UI from there.
 */
package com.bellaria.ockds.license

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import com.bellaria.ockds.stubs.KdsStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The licence screens from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LicenseScreenTest {
    /**
     * The rule with the lower order is the outer JUnit rule, so AppTestRule wraps the compose rule
     * and applies before the activity is created.
     */
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Set only by tests that start a standIn server, so that tearDown stops it even after a failed
     * assertion.
     */
    private var server: KdsStandIn? = null
    private val app get() = rule.activity.application as KdsApplication

    @After
    fun tearDown() {
        server?.shutdown()
    }

    /**
     * Finds the editable key field by its label text.
     */
    private fun keyField() = rule.onNode(hasSetTextAction() and hasText("License Key"))

    @Test
    fun theActivationFormCleansTheKeyAndShowsTheRefusal() {
        server = standIn().also { pointAppAt(app, it) }
        rule.onNodeWithText("Activate").assertIsNotEnabled()
        keyField().performTextInput("ab-cd 12!efGH3456 7890xyz")
        val shown = keyField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // Worked: the input's letters and digits, upper-cased, read ABCD12EFGH34567890XYZ; only
        // the first 16 are kept, grouped in fours as ABCD-12EF-GH34-5678.
        assertEquals("ABCD-12EF-GH34-5678", shown)
        // The device name field is cleared so that the button's dependence on it can be seen.
        rule.onNode(hasSetTextAction() and hasText("Device Name")).performTextClearance()
        rule.onNodeWithText("Activate").assertIsNotEnabled() // a device name is needed too
        rule.onNode(hasSetTextAction() and hasText("Device Name")).performTextInput("  Grill line ")
        rule.onNodeWithText("Activate").assertIsEnabled().performClick()
        // Calls waitForIdle on each pass, because the refusal comes back from the network some
        // time after the click.
        await(what = "refusal") { rule.waitForIdle(); runCatching { rule.onNodeWithText("Invalid license key").assertExists() }.isSuccess }
        keyField().assertExists()
        // The name is saved trimmed even though the activation was refused.
        assertEquals("Grill line", app.settings.deviceName.value)
        assertEquals(LicenseState.NotActivated, app.repository.license.state.value)
        // Exactly one activation request reached the server for the one click.
        assertEquals(1, server!!.calls.count { it.startsWith("/device/activate") })
    }

    @Test
    fun anActivatedLicenceGivesItsStoreToTheRepository() {
        // this test's own licence server admits the key: nothing in the app or the stand-in does
        val licenceServer = MockWebServer().apply { start() }
        // The one-second body delay keeps activation in flight long enough to see the busy state.
        licenceServer.enqueue(
            MockResponse().setBody("""{"tenantId":"t","dataSchema":"s","storeId":"$STORE","storeName":"Main St"}""")
                .setBodyDelay(1, java.util.concurrent.TimeUnit.SECONDS),
        )
        // commit writes the base URL before the click, so the manager sends the activation to this
        // server.
        app.getSharedPreferences("ockds_connection", Context.MODE_PRIVATE).edit()
            .putString("ocpos.aws.baseURL", licenceServer.url("/").toString().trimEnd('/')).commit()
        keyField().performTextInput("ABCD1234EFGH5678")
        rule.onNodeWithText("Activate").performClick()
        rule.onNodeWithText("Activate").assertDoesNotExist() // busy while activating
        // The storeId from the activation answer reaches the repository's connection and is also
        // persisted under the store id key.
        await(what = "store id") { app.repository.connection.storeId.value == STORE }
        assertEquals(STORE, app.getSharedPreferences("ockds_connection", Context.MODE_PRIVATE).getString("ocpos.kds.storeId.uuid", null))
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Settings").assertExists() // the main screen
        // Stopped here, because tearDown only handles the server field.
        licenceServer.shutdown()
    }

    @Test
    fun lockedShowsTheReasonRetriesAndDeactivates() {
        server = standIn().also { pointAppAt(app, it) }
        saveLicence(app, STORE)
        // The locked state is set directly, and the screen follows it without any request.
        app.repository.license._state.value = LicenseState.Locked("Device registration mismatch")
        rule.onNodeWithText("Device registration mismatch").assertExists()
        // The locked screen also shows the device id.
        rule.onNodeWithText(app.settings.deviceId.value).assertExists()
        rule.onNodeWithText("Retry").performClick()
        await(what = "checked again") { server!!.calls.any { it.startsWith("/device/validate") } }
        // The retry's answer locks the app again, now with the generic reason, replacing the one
        // that was set by hand.
        await(what = "stand-in refusal") { app.repository.license.state.value == LicenseState.Locked("Unable to verify license") }
        rule.onNodeWithText("Unable to verify license").assertExists()
        // Deactivating clears the saved licence and the store id, and returns to the activation
        // form.
        rule.onNodeWithText("Deactivate").performClick()
        rule.onNodeWithText("Activate License").assertExists()
        assertNull(app.repository.license.getSavedLicense())
        assertEquals("", app.repository.connection.storeId.value)
    }

    @Test
    fun theLicencePaneShowsTheActivatedLicenceAndDeactivatesAfterConfirming() {
        server = standIn().also { pointAppAt(app, it) }
        val info = saveLicence(app, STORE, expiresAtMillis = 1798761600000L)
        // A grace state with 3 days left drives the offline notice in the pane.
        app.repository.license._state.value = LicenseState.GracePeriod(info, 3)
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("License").performClick()
        // The pane shows the key masked except for its last group, along with the store, the
        // device id, the dates and both services.
        listOf(
            "Offline mode \u2014 re-verification required within 3 day(s)", "••••-••••-••••-0001", "KDS",
            "Bellaria Downtown", app.settings.deviceId.value, "Expires", "Last Verified", "Available Services",
            "KDS \u2014 Kitchen Display System", "POS \u2014 Point of Sale",
        ).forEach { rule.onNodeWithText(it).assertExists() }
        // performScrollTo brings the button into view first, because the pane content may extend
        // below the window.
        rule.onNodeWithText("Deactivate").performScrollTo().performClick()
        rule.onNodeWithText("Deactivate this license?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(info, app.repository.license.getSavedLicense())
        rule.onNodeWithText("Deactivate").performScrollTo().performClick()
        // Two nodes now read Deactivate, the pane's button and the dialog's confirm button, and
        // the confirm button is the second.
        rule.onAllNodes(hasText("Deactivate"))[1].performClick()
        rule.waitForIdle()
        // Unlike Cancel above, confirming clears the licence and returns to the activation form.
        assertEquals(LicenseState.NotActivated, app.repository.license.state.value)
        rule.onNodeWithText("Activate License").assertExists()
    }
}
