package com.bellaria.ockds.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.data.settings.SettingsStore
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import com.bellaria.ockds.stubs.KdsStandIn
import com.bellaria.ockds.ui.theme.Appearance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings dialog from the main screen's top bar, behind the licence gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsTest {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Nullable so that tearDown has nothing to shut down when openSettings never ran.
     */
    private var server: KdsStandIn? = null
    /**
     * Read from the current activity on each use, so it follows an activity that has been
     * recreated.
     */
    private val app get() = rule.activity.application as KdsApplication

    @After
    fun tearDown() {
        server?.shutdown()
    }

    /** The test's own call admits the licence; the stand-in serves the store. */
    private fun openSettings(storeId: String? = STORE, storeName: String? = "Bellaria Downtown") {
        server = standIn().also { pointAppAt(app, it) }
        // copy overrides the saved store name, which lets a test pass in a blank one.
        val info = saveLicence(app, storeId).copy(storeName = storeName)
        app.repository.license._state.value = LicenseState.Valid(info)
        rule.waitForIdle()
        // With no store id there is nothing to connect to, so the wait is skipped.
        if (storeId != null) await(what = "connected") { app.repository.cloudSource.isConnected.value }
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    /**
     * The editable node whose text semantics include "Device Name".
     */
    private fun nameField() = rule.onNode(hasSetTextAction() and hasText("Device Name"))

    @Test
    fun theDialogOpensWithItsSidebarAndClosesOrGoesToDeviceWhileTheNameIsBlank() {
        openSettings()
        // onFirst is used because some labels may occur on more than one node.
        listOf("General", "Device", "Connection", "License", "About", "Appearance").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        rule.onNodeWithText("Device").performClick()
        nameField().performTextClearance()
        // A blank name must keep the dialog on Device: neither moving to General nor pressing
        // Close leaves it, as the next two checks show.
        rule.onNodeWithText("General").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        nameField().assertExists() // still open, on Device
        rule.onNodeWithText("Device Name is required.").assertExists()
        // With a name set, Close now shuts the dialog and the Settings button is back.
        nameField().performTextInput("Expo")
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Appearance").assertDoesNotExist()
        rule.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    fun choosingAnAppearanceIsStoredAndTheThemeFollows() {
        openSettings()
        rule.onNodeWithText("Dark").performClick()
        rule.waitForIdle()
        assertEquals(Appearance.DARK, app.settings.appearance.value)
        // The status bar takes the dark theme's colour straight away.
        assertEquals(0xFF0F1115.toInt(), rule.activity.window.statusBarColor)
        assertEquals(Appearance.DARK, SettingsStore(app).appearance.value) // as read after a restart
        // Recreating the activity must keep the dark status bar.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(0xFF0F1115.toInt(), rule.activity.window.statusBarColor)
        rule.onNodeWithContentDescription("Settings").performClick()
        // Switching back to Light changes the bar colour without a restart.
        rule.onNodeWithText("Light").performClick()
        rule.waitForIdle()
        assertEquals(0xFFF5F5F7.toInt(), rule.activity.window.statusBarColor)
    }

    @Test
    fun theDevicePaneSavesTheTrimmedNameAndShowsTheId() {
        openSettings()
        rule.onNodeWithText("Device").performClick()
        rule.onNodeWithText("Device Information").assertExists()
        rule.onNodeWithText(app.settings.deviceId.value).assertExists()
        nameField().performTextClearance()
        rule.onNodeWithText("Device Name is required.").assertExists()
        // The input has spaces on both sides, yet both the live value and the "deviceName"
        // preference must hold it trimmed.
        nameField().performTextInput("  Fry station  ")
        assertEquals("Fry station", app.settings.deviceName.value)
        assertEquals("Fry station", app.settings.prefs.getString("deviceName", null))
        rule.onNodeWithText("Other devices on the network recognize this device by this name.").assertExists()
    }

    @Test
    fun theConnectionPaneShowsTheStoreAndTheLiveStatus() {
        openSettings(storeName = " ")
        rule.onNodeWithText("Connection").performClick()
        rule.onNodeWithText("Store 5a1d7c2e").assertExists() // no store name: "Store" and the id's first 8 characters
        rule.onNodeWithText("Set automatically from your license key.").assertExists()
        rule.onAllNodesWithText("Connected").assertCountEquals(2) // the top bar and the Cloud card's status
        // Stopping the cloud source turns both status texts into Stopped.
        app.repository.cloudSource.stop()
        rule.waitForIdle()
        rule.onAllNodesWithText("Stopped").assertCountEquals(2)

        // An empty store id brings up the notice for a licence with no store.
        app.repository.connection.setStoreId("")
        rule.waitForIdle()
        rule.onNodeWithText("This license key has no store assigned", substring = true).assertExists()
    }

    @Test
    fun theAboutPaneShowsTheVersionAndTheUpdateCard() {
        openSettings()
        rule.onNodeWithText("About").performClick()
        // The version number appears on its own and again inside the update card's "Version
        // 1.0.6".
        rule.onNodeWithText("1.0.6").assertExists()
        rule.onNodeWithText("SOFTWARE UPDATE").assertExists()
        rule.onNodeWithText("Version 1.0.6").assertExists()
        rule.onNodeWithText("Check").assertExists()
    }
}
