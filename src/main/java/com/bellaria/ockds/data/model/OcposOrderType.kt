/*
 * The order types the display knows about. Cloud text maps onto them by prefix, and unmatched text
 * falls back to QUICK.
 */
package com.bellaria.ockds.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class OcposOrderType { DINE_IN, QUICK, TAKEOUT, DRIVE_THRU, DELIVERY }
