/*
 * Configures a JsonBuilder to skip unknown keys and accept lenient, non-strict JSON syntax.
 */
package com.bellaria.ockds.util

import kotlinx.serialization.json.JsonBuilder

class LenientJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.isLenient = true
    }
}
