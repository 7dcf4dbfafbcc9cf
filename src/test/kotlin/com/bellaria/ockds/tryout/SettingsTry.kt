/*
 * Opens every settings pane on a running MainActivity and writes a screenshot of each one through
 * StartTry.screenshot. A KdsStandIn server built from the stubs seed file and updates folder feeds
 * the app. A saved licence together with a Valid state gets past the licence gate.
 */
package com.bellaria.ockds.tryout

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.stubs.KdsStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A try behind the licence gate (its own call seeds the licence and sets its state): opens the settings
 * dialog and saves a screenshot of each pane to target/screenshots/settings-<pane>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsTry {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachPane() {
        val app = rule.activity.application as KdsApplication
        val server = KdsStandIn(File("stubs/seed.json"), File("stubs/updates")).start()
        pointAppAt(app, server)
        // The state is set by hand because no licence server answers here.
        app.repository.license._state.value = LicenseState.Valid(saveLicence(app, STORE))
        rule.waitForIdle()
        // Waits until the cloud source reports it is connected, so the panes are captured after
        // the connection is up.
        await(what = "connected") { app.repository.cloudSource.isConnected.value }
        rule.onNodeWithContentDescription("Settings").performClick()
        listOf("General", "Device", "Connection", "License", "About").forEach { pane ->
            rule.onAllNodesWithText(pane).onFirst().performClick()
            rule.waitForIdle()
            println("${pane}: ${StartTry.screenshot(rule.activity, "settings-${pane.lowercase()}")}")
        }
        // Shut down only after every pane has been captured.
        server.shutdown()
    }
}
