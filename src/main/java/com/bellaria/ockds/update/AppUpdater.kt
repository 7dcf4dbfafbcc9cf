package com.bellaria.ockds.update

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.bellaria.ockds.ui.main.refreshAppUpdate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// AppUpdater — lightweight self-updater.
//
// The manifest is a static JSON fetched from a fixed URL, or from the one the
// connection prefs name under MANIFEST_URL_KEY.
//
// Flow:
//   check()    → State.Available, State.UpToDate, or Error.
//   download() → State.Downloading, then State.ReadyToInstall, or Error.
//   install()  → hands the downloaded APK to Android's installer from
//                State.ReadyToInstall.
//
// The OS enforces signature continuity at install time.
// ─────────────────────────────────────────────────────────────────────────────
object AppUpdater {

    private const val MANIFEST_URL = "https://updates.example/kds/latest.json"

    /** Application context used for package, cache and provider lookups. */
    lateinit var appContext: Context

    data class Manifest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val sizeBytes: Long,
        val minVersionCode: Int,
        val notes: String,
    )

    sealed class State {
        object Idle                       : State()
        object Checking                   : State()
        data class Available(val manifest: Manifest)                : State()
        /** A failed check, download or installer launch. */
        data class Error(val message: String, val manifest: Manifest?) : State()
        data class Downloading(val manifest: Manifest, val progress: Float) : State()
        data class ReadyToInstall(val manifest: Manifest, val file: File) : State()
        data class UpToDate(val checkedAtMs: Long)                  : State()
    }

    @set:JvmName("assignState")
    var state by mutableStateOf<State>(State.Idle)
        private set

    /** Prefs key that points the manifest URL elsewhere; blank or missing gives [MANIFEST_URL]. */
    const val MANIFEST_URL_KEY = "ocpos.update.manifestURL"

    private fun manifestUrl(): String =
        appContext.getSharedPreferences("ockds_connection", Context.MODE_PRIVATE)
            .getString(MANIFEST_URL_KEY, null)?.ifBlank { null } ?: MANIFEST_URL

    @get:JvmName("installedVersionNameText")
    val installedVersionName: String get() = getInstalledVersionName()

    /** Reads the manifest JSON; a missing required field throws. */
    fun parseManifest(text: String): Manifest {
        val o = Json.parseToJsonElement(text).jsonObject
        fun field(name: String) = o[name]?.jsonPrimitive ?: throw IllegalStateException("Manifest has no $name")
        return Manifest(
            versionCode = field("versionCode").int,
            versionName = field("versionName").content,
            apkUrl = field("apkUrl").content,
            sha256 = field("sha256").content,
            sizeBytes = o["sizeBytes"]?.jsonPrimitive?.longOrNull ?: 0L,
            minVersionCode = o["minVersionCode"]?.jsonPrimitive?.intOrNull ?: 0,
            notes = o["notes"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
    }

    /** Retry after an error: downloads again when a manifest is known, else checks again. */
    suspend fun retry(state: State.Error) = refreshAppUpdate(state)

    /** Currently installed versionName, or "-" if unknown. */
    fun getInstalledVersionName(): String = runCatching {
        @Suppress("DEPRECATION")
        val pi = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        pi.versionName ?: "-"
    }.getOrElse { "-" }

    fun setState(s: State) { state = s }

    // ── Manifest check ───────────────────────────────────────────────────────
    // Fetches the manifest and compares its versionCode with the installed one.
    suspend fun check() {
        // If we already have a ReadyToInstall, don't bounce back to "Checking".
        val ready = state as? State.ReadyToInstall
        if (ready == null) setState(State.Checking)

        // Fetch and parse run inside one runCatching on IO, so a network error, a non-2xx status
        // or a bad manifest all end up in exceptionOrNull. Exactly one of the two branches below
        // runs.
        val res = withContext(Dispatchers.IO) { runCatching { parseManifest(httpGetText()) } }
        val m = res.getOrNull()
        if (m != null) {
            val installed = installedVersionCode()
            when {
                // Same APK we already downloaded — keep state.
                ready != null && ready.manifest.versionCode == m.versionCode ->
                    setState(ready)
                // installedVersionCode() returns 0 when the lookup fails, so any positive
                // versionCode then counts as Available.
                m.versionCode > installed ->
                    setState(State.Available(m))
                else ->
                    setState(State.UpToDate(System.currentTimeMillis()))
            }
        }
        // A failed check falls back to an existing ReadyToInstall. Only without one does it set
        // Error with no manifest.
        res.exceptionOrNull()?.let {
            Log.e("AppUpdater", "update check failed: ${manifestUrl()}", it)
            // Don't stomp on a downloaded APK state with an Error.
            setState(ready ?: State.Error("Could not check for updates. ${it.message ?: ""}".trim(), null))
        }
    }

    // ── Download ─────────────────────────────────────────────────────────────
    // Downloads the APK of the manifest held by the current state into
    // cacheDir/updates/ and sets State.ReadyToInstall, or Error on failure.
    suspend fun download() {
        val current = state
        // A re-download is possible from Downloading, ReadyToInstall or an Error that kept its
        // manifest. A failed check leaves Error with a null manifest, and that returns here
        // without changing state, as do Idle, Checking and UpToDate.
        val toFetch = when (current) {
            is State.Available     -> current.manifest
            is State.Downloading   -> current.manifest
            is State.ReadyToInstall -> current.manifest
            is State.Error         -> current.manifest
            else -> null
        } ?: return

        setState(State.Downloading(toFetch, 0f))
        // For example, versionName "2.4.1" gives ocpos-kds-2.4.1.apk, and a blank name with
        // versionCode 42 gives ocpos-kds-42.apk. Downloading the same version again overwrites the
        // same file.
        val display = toFetch.versionName.ifBlank { toFetch.versionCode.toString() }
        val outDir = File(appContext.cacheDir, "updates").apply { mkdirs() }
        val outFile = File(outDir, "ocpos-kds-$display.apk")

        val res = withContext(Dispatchers.IO) {
            runCatching {
                httpDownload(toFetch.apkUrl, outFile) { written, total ->
                    val progress = if (total > 0) (written / total.toFloat()).coerceIn(0f, 1f) else 0f
                    setState(State.Downloading(toFetch, progress))
                }
                // Integrity check — refuse to hand off a corrupted APK to the system.
                val actual = sha256Of(outFile)
                // sha256Of returns lowercase hex, so ignoreCase also accepts an uppercase digest
                // in the manifest.
                if (!actual.equals(toFetch.sha256, ignoreCase = true)) {
                    // Deleting the file means a mismatched APK can never reach ReadyToInstall,
                    // even on a later call.
                    outFile.delete()
                    throw IllegalStateException(
                        "SHA mismatch (expected ${toFetch.sha256.take(12)}…, got ${actual.take(12)}…)"
                    )
                }
                outFile
            }
        }
        val apk = res.getOrNull()
        if (apk != null) {
            setState(State.ReadyToInstall(toFetch, apk))
        }
        res.exceptionOrNull()?.let {
            Log.e("AppUpdater", "update download failed: ${toFetch.apkUrl}", it)
            // The Error keeps the manifest, so download() can be called again to retry.
            setState(State.Error(it.message ?: "Download failed.", toFetch))
        }
    }

    // ── Install ──────────────────────────────────────────────────────────────────
    // Hands the downloaded APK of State.ReadyToInstall to Android's system
    // installer. Requires the "install unknown apps" permission.
    //
    // Returns true iff the system-installer intent was actually launched.
    /**
     * @param context Android context to launch the system-installer intent from
     *                (may differ from [appContext]).
     */
    fun install(context: Context): Boolean {
        // Returns false without any state change when nothing is ready or install permission is
        // missing. Only a failed launch sets Error.
        val ready = state as? State.ReadyToInstall ?: return false

        // Never install unless the OS will let us.
        val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.packageManager.canRequestPackageInstalls()
        } else true
        if (!canInstall) return false

        // Android 7.0+: can't hand a file:// URI to another app — must go
        // through a FileProvider content:// URI.
        val authority = "${appContext.packageName}.fileprovider"
        // FileProvider throws IllegalArgumentException if this authority or the file's directory
        // is not configured. It is outside the try below, so that exception reaches the caller.
        val uri = FileProvider.getUriForFile(appContext, authority, ready.file)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            // true only means the installer screen was started, not that the install finished.
            context.startActivity(i); true
        } catch (t: Throwable) {
            Log.e("AppUpdater", "launch installer failed", t)
            // Report the failure, keeping the manifest so the update can be retried.
            setState(State.Error(
                "Could not open the installer. ${t.message ?: ""}".trim(),
                ready.manifest))
            false
        }
    }

    // ── HTTP helpers ---

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both are in milliseconds. readTimeout limits each blocking read, not the whole
            // download.
            connectTimeout  = 15_000
            readTimeout     = 60_000
            instanceFollowRedirects = true
            // Anti-cache: avoids stale manifests.
            setRequestProperty("Cache-Control", "no-cache")
            // versionName is "-" when it cannot be read.
            setRequestProperty("User-Agent", "ocpos-kds/${getInstalledVersionName()}")
        }

    private fun httpGetText(): String {
        val c = open(manifestUrl())
        try {
            val code = c.responseCode
            // Non-2xx responses throw, and the runCatching in check() turns that into Error.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** Streams `url` to `out`, reporting (bytes written, content length) every
     *  256 KB and once more at the end. */
    private fun httpDownload(url: String, out: File, onProgress: (Long, Long) -> Unit) {
        val c = open(url)
        try {
            val code = c.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            // This is -1 when the server sends no Content-Length.
            val total = c.contentLengthLong

            c.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var written = 0L
                    var lastReportedAt = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        output.write(buf, 0, n)
                        written += n
                        // Throttle progress updates to every 256 KB.
                        if (written - lastReportedAt >= 256 * 1024) {
                            lastReportedAt = written
                            onProgress(written, total)
                        }
                    }
                    // Final ping so 100% is rendered.
                    onProgress(written, total)
                }
            }
        } finally { c.disconnect() }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────
    private fun installedVersionCode(): Int = try {
        @Suppress("DEPRECATION")
        val pi = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // longVersionCode holds versionCodeMajor in its upper 32 bits. toInt() keeps only the
        // lower versionCode part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode
    } catch (_: Throwable) { 0 }

    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // 32 digest bytes become 64 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
