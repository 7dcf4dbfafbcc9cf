/*
 * Holds a store's kitchen display settings, decoded with kotlinx.serialization; the file-level
 * annotation supplies the serializer used for every AwsOcposColor field.
 */
@file:UseSerializers(`AwsOcposColor$$serializer`::class)

package com.bellaria.ockds.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Every property defaults to null, so input that leaves out any key still decodes.
 */
@Serializable
data class AwsStoreKdsSettings(
    val scheduledPrepLeadMinutes: Int? = null,
    val dismissTime: Double? = null,
    val firstThresholdMinutes: Int? = null,
    val secondThresholdMinutes: Int? = null,
    val thirdThresholdMinutes: Int? = null,
    val firstColor: AwsOcposColor? = null,
    val secondColor: AwsOcposColor? = null,
    val thirdColor: AwsOcposColor? = null,
    val fourthColor: AwsOcposColor? = null
)
