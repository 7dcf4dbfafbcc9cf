/*
 * Serializable policy record where every field has a default, so a decoded payload missing a key
 * uses it; the defaults give ascending minute thresholds 5, 10, 15 beside four RGB-style colors.
 */
package com.bellaria.ockds.data.model

import kotlinx.serialization.Serializable

@Serializable
data class KdsPolicy(
    val dismissTime: Double = 30.0,
    val firstThresholdMinutes: Int = 5,
    val secondThresholdMinutes: Int = 10,
    val thirdThresholdMinutes: Int = 15,
    val firstColor: OcposColor = OcposColor(0.2, 0.7, 0.3),
    val secondColor: OcposColor = OcposColor(0.95, 0.6, 0.0),
    val thirdColor: OcposColor = OcposColor(0.95, 0.4, 0.0),
    val fourthColor: OcposColor = OcposColor(0.85, 0.15, 0.15),
    val scheduledPrepLeadMinutes: Int = 0
)
