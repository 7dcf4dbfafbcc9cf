/*
 * Launches MainActivity with no saved licence and checks that the licence gate appears: the
 * activation card, its key and name fields, and this device's id.
 */
package com.bellaria.ockds

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 1280 by 800 dp landscape screen for the layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    /**
     * order = 0 makes AppTestRule wrap the activity rule, so its before() clears the view-model
     * factory before MainActivity starts.
     */
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutLicenceTheAppOpensOnTheGate() {
        rule.onNodeWithText("OCPOS KDS").assertIsDisplayed()
        rule.onNodeWithText("Activate License").assertIsDisplayed()
        rule.onNodeWithText("License Key").assertExists()
        rule.onNodeWithText("Device Name").assertExists()
        // The id is read from the application's settings, so the check follows whatever id the app
        // holds in this run.
        val deviceId = rule.activity.application.let { (it as KdsApplication).settings.deviceId.value }
        rule.onNodeWithText(deviceId).assertExists()
    }
}
