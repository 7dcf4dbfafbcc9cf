/*
 * Licence failure types and helpers. LicenseError pairs each refusal reason with its user text,
 * LicenseException carries one of them, and LicenseService lists the services a licence can grant.
 */
package com.bellaria.ockds.license

import com.bellaria.ockds.data.cloud.parseIso

/** Why an activation was refused, with the text shown to the user. */
enum class LicenseError(val defaultMessage: String) {
    INVALID_KEY("Invalid license key"),
    TYPE_MISMATCH("This key is not a KDS license key"),
    DEVICE_MISMATCH("This license key is registered to another device"),
    EXPIRED("This license has expired"),
    REVOKED("This license has been revoked. Please contact your administrator"),
    SERVER("The license server could not be reached"),
}

/**
 * An explicit message replaces the error's default text; passing null keeps the default.
 */
class LicenseException(val error: LicenseError, message: String? = null) :
    Exception(message ?: error.defaultMessage)

/** ISO-8601 date-time text → epoch millis; null or unreadable text gives null. */
fun parseIsoMillis(text: String?): Long? = parseIso(text)?.toEpochMilli()

/** The services a licence may grant, keyed in LicenseInfo.features by [rawValue]. */
enum class LicenseService(val rawValue: String, val label: String, val fullName: String) {
    /**
     * rawValue is the key looked up in LicenseInfo.features. label and fullName are joined for the
     * licence card's service list, as "POS — Point of Sale".
     */
    POS("pos", "POS", "Point of Sale"),
    KDS("kds", "KDS", "Kitchen Display System"),
    KIOSK("kiosk", "Kiosk", "Self-Order Kiosk"),
    ONLINE("online", "Online", "Online Ordering"),
}
