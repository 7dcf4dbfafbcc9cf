/*
 * Shared Json instance that tolerates unknown keys, writes default values and omits null
 * properties.
 */
package com.bellaria.ockds.util

import kotlinx.serialization.json.Json

val OcposJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    explicitNulls = false
}
