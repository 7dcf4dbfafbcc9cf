package com.bellaria.ockds.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import com.bellaria.ockds.ui.theme.Appearance
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Typed, reactive wrapper for KDS-specific settings that live outside the
 * license / connection layer: the user-editable `deviceName`, the stable
 * `deviceId` and the UI `appearance`.
 *
 * `deviceId` is derived from `ANDROID_ID` when that is usable; otherwise a
 * previously stored id is reused, or a fresh UUID is generated and stored.
 */
class SettingsStore(context: Context) {

    val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("ockds_settings", Context.MODE_PRIVATE)

    /**
     * A blank saved name counts as missing. The fallback is Build.MODEL, then "Android KDS", and
     * only the fallback is written back.
     */
    val _deviceName = MutableStateFlow(
        prefs.getString(DEVICE_NAME_KEY, null)?.takeIf { it.isNotBlank() }
            ?: (Build.MODEL.orEmpty()).ifBlank { "Android KDS" }
                .also { prefs.edit().putString(DEVICE_NAME_KEY, it).apply() },
    )
    /** User-editable friendly name for this device. Defaults to the system
     *  model string on first read. */
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    /**
     * Computed once at construction; nothing keeps the mutable flow, so the value never changes
     * afterwards.
     */
    val deviceId: StateFlow<String> = MutableStateFlow(
        run {
            // Use ANDROID_ID unless it is blank or the known non-unique value.
            val androidId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() && it != KNOWN_COLLIDING_ANDROID_ID }
            if (androidId != null) {
                // For example, ANDROID_ID "abc123" gives "kds-abc123".
                val prefixed = "kds-$androidId"
                // Writes only on change; this also replaces a stored random id once ANDROID_ID
                // becomes usable.
                if (prefs.getString(DEVICE_ID_KEY, null) != prefixed)
                    prefs.edit().putString(DEVICE_ID_KEY, prefixed).apply()
                prefixed
            } else {
                // Without a usable ANDROID_ID, a stored id is reused. Otherwise a new "kds-<uuid>"
                // is saved, keeping the id stable across launches while prefs survive.
                prefs.getString(DEVICE_ID_KEY, null)
                    ?.takeIf { it.isNotBlank() }
                    ?: ("kds-${UUID.randomUUID()}")
                        .also { prefs.edit().putString(DEVICE_ID_KEY, it).apply() }
            }
        }
    ).asStateFlow()

    /**
     * The stored string is matched against rawValue, not the enum name; a missing or unknown value
     * gives SYSTEM.
     */
    val _appearance = MutableStateFlow(
        prefs.getString(APPEARANCE_KEY, "System")
            ?.let { raw -> Appearance.entries.firstOrNull { it.rawValue == raw } }
            ?: Appearance.SYSTEM,
    )
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()

    companion object {
        private const val DEVICE_NAME_KEY = "deviceName"

        private const val DEVICE_ID_KEY = "deviceId"

        /** Known non-unique ANDROID_ID value; never used as an identity. */
        private const val KNOWN_COLLIDING_ANDROID_ID = "9774d56d682e549c"

        private const val APPEARANCE_KEY = "appearance"
    }
}
