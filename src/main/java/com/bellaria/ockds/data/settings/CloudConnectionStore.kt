/*
 * Holds the cloud path's store id and WebSocket URL as flows, backed by shared preferences. All
 * four lateinit fields must be assigned before setStoreId or any read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.bellaria.ockds.data.settings

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Connection settings of the cloud path, filled by KdsRepository from the `ockds_connection`
 * prefs: the activated store id and the WebSocket URL.
 */
class CloudConnectionStore {
    lateinit var prefs: SharedPreferences
    lateinit var storeIdState: MutableStateFlow<String>
    lateinit var storeId: StateFlow<String>
    lateinit var websocketURL: StateFlow<String>

    /** Persists the store id and publishes it to the collectors. */
    fun setStoreId(id: String) {
        // apply writes to disk asynchronously, but the flow value changes at once, so collectors
        // see the new id before it is persisted.
        prefs.edit().putString(STORE_ID_KEY, id).apply()
        storeIdState.value = id
    }

    companion object {
        /**
         * The preference key under which setStoreId saves the id.
         */
        const val STORE_ID_KEY = "ocpos.kds.storeId.uuid"
    }
}
