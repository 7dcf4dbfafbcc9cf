package com.bellaria.ockds.data.model

/**
 * A delivery channel, described by its [providerId], the [displayName] shown to the user
 * and the [iconKey] used for its icon.
 */
data class DeliveryChannel(
    val providerId: String,
    val displayName: String,
    val iconKey: String
) {
    companion object {
        // Known provider ids mapped to their display name and icon key.
        @JvmField
        val catalog = mapOf(
            "online" to ("Online" to "globe"),
            "grubhub" to ("GrubHub" to "restaurant"),
            "ubereats" to ("Uber Eats" to "car"),
            "doordash" to ("DoorDash" to "bike"),
            "postmates" to ("Postmates" to "box"),
            "chownow" to ("ChowNow" to "takeout"),
            "ezcater" to ("ezCater" to "tray")
        )
    }
}
