/*
 * Launches MainActivity against a KdsStandIn server built from the stubs folder, optionally past
 * the licence gate, and lets it run for about three seconds. It then prints every text on screen
 * and saves one PNG of all open windows. screenText walks the unmerged semantics tree, and
 * screenshot composes the activity window and any dialogs into a single bitmap; SettingsTry reuses
 * it.
 */
package com.bellaria.ockds.tryout

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.bellaria.ockds.KdsApplication
import com.bellaria.ockds.AppTestRule
import com.bellaria.ockds.MainActivity
import com.bellaria.ockds.STORE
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
 * The start (README): starts the stand-in (stubs/), points the connection settings at it, launches
 * MainActivity as a launcher would, lets it run a few seconds, prints the text on screen and saves
 * target/screenshots/start.png. Not part of the test run.
 *
 * With -Dtry.licensed=true the try begins behind the licence gate: its own call seeds a saved licence
 * and sets the licence state, as no licence server can be had here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTry {
    @get:Rule(order = 0)
    val appRule = AppTestRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = rule.activity.application as KdsApplication
        val server = KdsStandIn(File("stubs/seed.json"), File("stubs/updates")).start()
        pointAppAt(app, server)
        // Only when try.licensed is set to true is a licence saved and the state set to Valid;
        // otherwise the app starts at the licence screens.
        if (System.getProperty("try.licensed") == "true") {
            app.repository.license._state.value = LicenseState.Valid(saveLicence(app, STORE))
        }
        // Each step advances the compose clock by 100 ms and sleeps 100 ms of real time, so
        // animations and work on other threads both move about three seconds in all.
        repeat(30) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        rule.waitForIdle()
        println("---- screen text ----")
        // The unmerged tree is used so that text inside merged nodes is listed node by node.
        screenText(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        println("---- screenshot: ${screenshot(rule.activity, "start")} ----")
        server.shutdown()
    }

    companion object {
        /**
         * Depth-first: a node's own texts come first, then its editable text, then the texts of
         * its children in order.
         */
        fun screenText(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
                node.children.flatMap(::screenText)

        /** Draws every window (the activity's, then dialogs and sheets over it) into one PNG. */
        fun screenshot(activity: android.app.Activity, name: String): String {
            // The bitmap takes the size of the activity's decor view, and every other window is
            // drawn into it.
            val v = activity.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(b)
            // WindowManagerGlobal keeps the root view of each open window in mViews in the order
            // the windows were added, so the activity comes first and dialogs draw over it.
            val global = Class.forName("android.view.WindowManagerGlobal")
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }
                .get(global.getMethod("getInstance").invoke(null)) as List<*>
            views.filterIsInstance<android.view.View>().filter { it.isShown }.forEach { w ->
                val at = IntArray(2).also(w::getLocationOnScreen)
                // Robolectric places no window: a dialog smaller than the screen is centred and dimmed behind
                if (w !== v && w.width < v.width && at[0] == 0 && at[1] == 0) {
                    at[0] = (v.width - w.width) / 2
                    at[1] = (v.height - w.height) / 2
                    // The dim layer goes over everything drawn so far and under the dialog about
                    // to be drawn.
                    canvas.drawColor(0x66000000)
                }
                // save and restore keep one window's translation from carrying over to the next.
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                w.draw(canvas)
                canvas.restore()
            }
            // The folder is created if missing, and the written path is returned so it can be
            // printed.
            val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return out.path
        }
    }
}
