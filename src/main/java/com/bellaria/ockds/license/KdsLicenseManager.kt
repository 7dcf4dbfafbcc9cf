/*
 * Keeps a KDS device's license key activated and checked against a licensing server, saving the
 * result in private SharedPreferences and publishing it as a StateFlow. activate sends the key
 * with device details to /device/activate, turns error statuses into LicenseException, and on
 * success stores LicenseInfo plus any LAN secret. checkLicense reloads the saved license, posts it
 * to /device/validate, and then refreshes the stored copy, locks on a server refusal, or falls
 * back to a seven-day grace period from the last successful validation. Both calls run the
 * blocking post helper on the IO dispatcher.
 */
package com.bellaria.ockds.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class KdsLicenseManager(
    context: Context,
    private val deviceIdProvider: () -> String,
    private val deviceNameProvider: () -> String,
    private val baseUrlProvider: () -> String,
) {
    /**
     * Connect and read each time out after 10 seconds. A timeout throws from execute, which
     * checkLicense turns into the offline fallback and activate lets propagate to its caller.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Holds two entries: the serialized LicenseInfo, and the LAN secret, which is stored apart and
     * only ever overwritten with a non-blank value.
     */
    val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("ockds_license", Context.MODE_PRIVATE)

    /**
     * Lets server replies carry fields that the response classes below do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * tenantId and dataSchema have no defaults, so a 200 reply missing either makes decoding in
     * activate throw.
     */
    @Serializable
    data class ActivateResponse(
        val tenantId: String,
        val tenantName: String? = null,
        val dataSchema: String,
        val deviceType: String? = null,
        val expiresAt: String? = null,
        val features: Map<String, Boolean>? = null,
        val terminalCode: String? = null,
        val lanSecret: String? = null,
        val storeId: String? = null,
        val storeName: String? = null,
    )

    /**
     * code defaults to empty, which lands in the generic "Unable to verify license" lock when
     * valid is false.
     */
    @Serializable
    data class ValidateResponse(
        val valid: Boolean,
        val code: String = "",
        val deviceType: String? = null,
        val expiresAt: String? = null,
        val features: Map<String, Boolean>? = null,
        val terminalCode: String? = null,
        val lanSecret: String? = null,
        val storeId: String? = null,
        val storeName: String? = null,
    )

    @Serializable
    private data class ErrCode(val code: String = "")

    /**
     * Starts as Checking and changes only when checkLicense or activate runs.
     */
    val _state = MutableStateFlow<LicenseState>(LicenseState.Checking)
    val state: StateFlow<LicenseState> = _state.asStateFlow()

    fun getSavedLicense(): LicenseInfo? {
        /**
         * Returns null both when nothing is stored and when the stored JSON cannot be decoded, so
         * checkLicense treats a corrupt entry as not activated.
         */
        val s = prefs.getString(KEY_LICENSE, null) ?: return null
        return runCatching { json.decodeFromString(LicenseInfo.serializer(), s) }.getOrNull()
    }

    /** 已激活则服务端校验；网络异常按宽限期放行，续期/禁用立即得出。 */
    suspend fun checkLicense() {
        val saved = getSavedLicense() ?: run { _state.value = LicenseState.NotActivated; return }
        // Worked out before any network call and used only when the server gives no usable answer;
        // a license without an expiry date never counts as expired here.
        val expiredByDate = saved.expiresAtMillis?.let { it < System.currentTimeMillis() } ?: false
        try {
            val body = deviceBody(saved.keyCode)
            val raw = withContext(Dispatchers.IO) {
                post("/device/validate", body)
            }
            // A body that does not decode as ValidateResponse yields null and is handled like a
            // non-200 reply.
            val res = runCatching { json.decodeFromString<ValidateResponse>(raw.second) }.getOrNull()
            if (raw.first == 200 && res != null) {
                if (res.valid) {
                    // Reply values replace saved ones only when non-null, except storeId and
                    // storeName, which are copied as given, so a null in the reply clears them.
                    val updated = LicenseInfo(
                        keyCode = saved.keyCode,
                        tenantId = saved.tenantId,
                        tenantName = saved.tenantName,
                        dataSchema = saved.dataSchema,
                        deviceType = res.deviceType ?: saved.deviceType,
                        expiresAtMillis = parseIsoMillis(res.expiresAt) ?: saved.expiresAtMillis,
                        lastValidatedAtMillis = System.currentTimeMillis(),
                        features = res.features ?: saved.features,
                        terminalCode = res.terminalCode ?: saved.terminalCode,
                        storeId = res.storeId,
                        storeName = res.storeName,
                    )
                    prefs.edit().putString(KEY_LICENSE, json.encodeToString(LicenseInfo.serializer(), updated)).apply()
                    if (!res.lanSecret.isNullOrBlank()) prefs.edit().putString(KEY_LAN_SECRET, res.lanSecret).apply()
                    _state.value = LicenseState.Valid(updated)
                } else {
                    // Any code not listed, including the empty default, gives the generic lock
                    // message.
                    _state.value = when (res.code) {
                        "EXPIRED" -> LicenseState.Locked("This license has expired")
                        "DEVICE_MISMATCH" -> LicenseState.Locked("Device registration mismatch")
                        "TYPE_MISMATCH" -> LicenseState.Locked("This key is not a KDS license key")
                        "REVOKED" -> LicenseState.Locked("This license has been revoked. Please contact your administrator")
                        else -> LicenseState.Locked("Unable to verify license")
                    }
                }
            } else {
                // 软到期 + 宽限期
                _state.value = if (expiredByDate) LicenseState.Locked("This license has expired") else offlineFallback(saved)
            }
        } catch (e: Exception) {
            // Network failures and exceptions from the IO dispatch get the same date check and
            // grace period as a bad status.
            _state.value = if (expiredByDate) LicenseState.Locked("This license has expired") else offlineFallback(saved)
        }
    }

    suspend fun activate(rawCode: String): LicenseInfo {
        // " abc-12 " becomes "ABC-12", and this normalized form is what gets sent and saved as
        // keyCode.
        val code = rawCode.trim().uppercase()
        val body = deviceBody(code)
        val raw = withContext(Dispatchers.IO) {
            post("/device/activate", body)
        }
        // For 409 and 403 the body's code picks the error; a body that cannot be decoded gives
        // DEVICE_MISMATCH or REVOKED.
        when (raw.first) {
            200 -> Unit
            404 -> throw LicenseException(LicenseError.INVALID_KEY)
            409 -> {
                val c = runCatching { json.decodeFromString<ErrCode>(raw.second).code }.getOrNull()
                throw LicenseException(if (c == "TYPE_MISMATCH") LicenseError.TYPE_MISMATCH else LicenseError.DEVICE_MISMATCH)
            }
            403 -> {
                val c = runCatching { json.decodeFromString<ErrCode>(raw.second).code }.getOrNull()
                throw LicenseException(if (c == "EXPIRED") LicenseError.EXPIRED else LicenseError.REVOKED)
            }
            else -> throw LicenseException(LicenseError.SERVER, "Activation failed (HTTP ${raw.first})")
        }
        val res = json.decodeFromString<ActivateResponse>(raw.second)
        val info = LicenseInfo(
            keyCode = code,
            tenantId = res.tenantId,
            tenantName = res.tenantName,
            dataSchema = res.dataSchema,
            deviceType = res.deviceType,
            expiresAtMillis = parseIsoMillis(res.expiresAt),
            lastValidatedAtMillis = System.currentTimeMillis(),
            features = res.features,
            terminalCode = res.terminalCode,
            storeId = res.storeId,
            storeName = res.storeName,
        )
        // apply writes in the background; the state is set right after, without waiting for the
        // write to finish.
        prefs.edit().putString(KEY_LICENSE, json.encodeToString(LicenseInfo.serializer(), info)).apply()
        if (!res.lanSecret.isNullOrBlank()) prefs.edit().putString(KEY_LAN_SECRET, res.lanSecret).apply()
        _state.value = LicenseState.Valid(info)
        return info
    }

    // 向授权服务 POST JSON，返回 (HTTP 状态码, 响应体)
    private fun post(path: String, body: Map<String, Any?>): Pair<Int, String> {
        // Each value is sent as its toString as a JSON string, or as JSON null, e.g.
        // {"keyCode":"ABC-12","deviceType":"KDS",...}.
        val payload = JsonObject(body.mapValues { JsonPrimitive(it.value?.toString()) }).toString()
        val request = Request.Builder()
            .url(baseUrlProvider() + path)
            .post(payload.toRequestBody(JSON_MEDIA))
            .build()
        // Non-2xx statuses come back as values for the callers to map; use closes the response,
        // and a missing body becomes "".
        return client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
    }

    /**
     * The device providers are called again for each request, so their current values are sent
     * every time.
     */
    private fun deviceBody(key: String): Map<String, Any?> = mapOf(
        "keyCode" to key,
        "deviceId" to deviceIdProvider(),
        "deviceType" to "KDS",
        "deviceName" to deviceNameProvider(),
        "deviceModel" to (Build.MODEL ?: "Android"),
        "osVersion" to "Android ${Build.VERSION.RELEASE}",
    )

    companion object {
        private const val KEY_LICENSE = "license-info"
        private const val KEY_LAN_SECRET = "ocpos.kds.lanSecret"
        val JSON_MEDIA: MediaType = "application/json".toMediaType()

        // 宽限期：最后在线校验后 7 天内断网，允许继续使用。
        fun offlineFallback(saved: LicenseInfo): LicenseState {
            // Whole days since the last successful validation, truncated: 2.5 days gives 2, so
            // daysLeft is 5 and GracePeriod(5) results; at 7 or more elapsed days daysLeft reaches
            // 0 and the license locks.
            val elapsed = System.currentTimeMillis() - saved.lastValidatedAtMillis
            val daysLeft = 7 - (elapsed / (1000L * 60 * 60 * 24)).toInt()
            return if (daysLeft > 0) LicenseState.GracePeriod(saved, daysLeft)
            else LicenseState.Locked("Server verification has failed for an extended period. Please check your network")
        }
    }
}
