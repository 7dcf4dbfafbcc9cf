package com.bellaria.ockds.data.model

import kotlinx.serialization.Serializable

/** An RGB colour with 0..1 components, as the cloud settings and the policy carry it. */
@Serializable
data class OcposColor(
    val red: Double,
    val green: Double,
    val blue: Double,
)
