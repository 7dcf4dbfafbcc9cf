package com.bellaria.ockds.update

import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
import com.bellaria.ockds.await
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.pointAppAt
import com.bellaria.ockds.saveLicence
import com.bellaria.ockds.standIn
import com.bellaria.ockds.stubs.KdsStandIn
import com.bellaria.ockds.update.AppUpdater.State
import java.io.File
import java.security.MessageDigest
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The self-updater through AppUpdater and the About pane's card, the stand-in serving the files this test writes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class UpdateTest {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val updates = createTempDirectory("updates").toFile()
    private lateinit var server: KdsStandIn
    private val app get() = rule.activity.application as KdsApplication
    /**
     * A fixed 700,000-byte payload, whose download the test expects to report more than three
     * progress states.
     */
    private val apk = ByteArray(700_000) { (it % 251).toByte() }

    @Before
    fun setUp() {
        server = standIn(updates = updates)
        pointAppAt(app, server)
        // The state lives on AppUpdater and outlives a single test, so it is reset to Idle before
        // each one.
        AppUpdater.setState(State.Idle)
    }

    @After
    fun tearDown() {
        server.shutdown()
        updates.deleteRecursively()
    }

    /**
     * Produces lower-case hex. release writes it upper-case, so a download that passes shows the
     * comparison ignores case.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Writes the manifest and its APK into the stand-in's updates folder. */
    private fun release(versionCode: Int, versionName: String = "2.0.0", sha256: String = sha(apk)) {
        File(updates, "app.apk").writeBytes(apk)
        File(updates, "latest.json").writeText(
            """{"versionCode":$versionCode,"versionName":"$versionName","apkUrl":"${server.updatesUrl}/app.apk",
               "sha256":"${sha256.uppercase()}","sizeBytes":${apk.size},"minVersionCode":1,"notes":"Faster tickets"}""",
        )
    }

    private fun openAbout() {
        app.repository.license._state.value = LicenseState.Valid(saveLicence(app, STORE))
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onAllNodesWithText("About").onFirst().performClick()
    }

    @Test
    fun checkComparesVersionsAndReportsFailures() {
        openAbout()
        release(versionCode = 7)
        rule.onNodeWithText("Check").performClick()
        // The button's check runs without blocking the test, so this polls until the result lands.
        await(what = "available") { AppUpdater.state is State.Available }
        rule.onNodeWithText("Version 2.0.0 is available.\nFaster tickets").assertExists()
        rule.onNodeWithText("Download").assertExists()

        release(versionCode = 6) // the installed one
        runBlocking { AppUpdater.check() }
        assertTrue(AppUpdater.state is State.UpToDate)
        rule.onNodeWithText("You're on the latest version.").assertExists()

        File(updates, "latest.json").delete()
        runBlocking { AppUpdater.check() }
        assertEquals(State.Error("Could not check for updates. HTTP 404", null), AppUpdater.state)
        rule.onNodeWithText("Could not check for updates. HTTP 404").assertExists()
        rule.onNodeWithText("Retry").assertExists()
    }

    @Test
    fun downloadShowsProgressAndChecksTheSha() {
        release(versionCode = 7)
        runBlocking { AppUpdater.check() }
        val seen = mutableListOf<State>()
        // The global write observer runs on every snapshot write, so it captures each Downloading
        // progress value as AppUpdater sets it.
        val observer = Snapshot.registerGlobalWriteObserver { seen += AppUpdater.state }
        runBlocking { AppUpdater.download() }
        observer.dispose()
        val progress = seen.filterIsInstance<State.Downloading>().map { it.progress }
        assertTrue(progress.toString(), progress.first() == 0f && progress.last() == 1f && progress.size > 3)
        val ready = AppUpdater.state as State.ReadyToInstall
        assertEquals("ocpos-kds-2.0.0.apk", ready.file.name)
        assertTrue(ready.file.readBytes().contentEquals(apk))

        // a repeated check of the same version keeps the downloaded APK
        runBlocking { AppUpdater.check() }
        assertEquals(ready, AppUpdater.state)

        // A newer version with a hash the APK cannot match, so the next check offers it and the
        // download fails.
        release(versionCode = 8, versionName = "", sha256 = "0".repeat(64))
        runBlocking { AppUpdater.check() }
        runBlocking { AppUpdater.download() }
        val error = AppUpdater.state as State.Error
        // The message quotes the start of the expected hash, followed by an ellipsis.
        assertTrue(error.message, error.message.startsWith("SHA mismatch (expected 000000000000…"))
        // The Error keeps its manifest, and that manifest is what lets retry download again.
        assertEquals(8, error.manifest!!.versionCode)
        // The rejected download is not left in the cache's updates folder.
        assertFalse(File(app.cacheDir, "updates/ocpos-kds-8.apk").exists())
    }

    @Test
    fun retryDownloadsAgainWithAManifestElseChecksAgain() {
        release(versionCode = 7)
        // Ten bytes cannot match the manifest's size and hash, so the download ends in Error.
        File(updates, "app.apk").writeBytes(ByteArray(10)) // a broken file on the server
        runBlocking { AppUpdater.check() }
        runBlocking { AppUpdater.download() }
        assertTrue(AppUpdater.state is State.Error)
        File(updates, "app.apk").writeBytes(apk) // mended
        // An Error that carries a manifest makes retry download again, this time fetching the
        // mended file.
        runBlocking { AppUpdater.retry(AppUpdater.state as State.Error) }
        assertTrue(AppUpdater.state is State.ReadyToInstall)

        // An Error without a manifest makes retry run a check instead, which finds version 7 and
        // reports it as Available.
        AppUpdater.setState(State.Error("Could not check for updates.", null))
        runBlocking { AppUpdater.retry(AppUpdater.state as State.Error) }
        assertTrue(AppUpdater.state is State.Available)
    }

    @Test
    fun installAsksForThePermissionThenOpensTheInstaller() {
        release(versionCode = 7)
        runBlocking { AppUpdater.check() }
        runBlocking { AppUpdater.download() }
        openAbout()
        rule.onNodeWithText("Install").performClick()
        // Without permission to request installs, Install shows this dialog instead of starting
        // the installer.
        rule.onNodeWithText("Allow installs from this source").assertExists()
        rule.onNodeWithText("Open Settings").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Allow installs from this source").assertDoesNotExist()

        // Robolectric's shadow now reports the permission as granted, so Install goes straight to
        // the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Install").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The APK is shared through a FileProvider content URI with read access granted, not as a
        // file path.
        assertEquals("content://com.bellaria.ockds.fileprovider/updates/ocpos-kds-2.0.0.apk", started.data.toString())
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
