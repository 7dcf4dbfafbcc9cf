/*
 * Launches MainActivity by hand after a licence is saved and the app is pointed at a standIn
 * server, then waits for the validation request sent at start and for the Locked state that
 * follows. An empty compose rule is used because the activity must not start until the licence has
 * been seeded.
 */
package com.bellaria.ockds.license

import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The check at start: a saved licence is put to the server (the stand-in always refuses). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LicenseStartTest {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun aSavedLicenceIsCheckedAtStartAndARefusalLocksTheApp() {
        val app = ApplicationProvider.getApplicationContext<Application>() as KdsApplication
        val server = standIn()
        pointAppAt(app, server)
        saveLicence(app, STORE)
        // use closes the scenario when the block ends, even if an await fails.
        ActivityScenario.launch(MainActivity::class.java).use {
            await(what = "the check at start") { server.calls.any { c -> c.startsWith("/device/validate") } }
            // The server's answer leads to Locked, which is shown with the generic reason and a
            // Retry button.
            await(what = "locked") { app.repository.license.state.value is LicenseState.Locked }
            rule.waitForIdle()
            rule.onNodeWithText("Unable to verify license").assertExists()
            rule.onNodeWithText("Retry").assertExists()
        }
        server.shutdown()
    }
}
