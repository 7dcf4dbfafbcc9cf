package com.bellaria.ockds.license

/**
 * Sealed, so a when over these states is exhaustive without an else; Locked carries no
 * LicenseInfo.
 */
sealed interface LicenseState {
    /** License check in progress */
    data object Checking : LicenseState

    /** No license activated */
    data object NotActivated : LicenseState

    /** License valid */
    data class Valid(val info: LicenseInfo) : LicenseState

    /** License in its grace period, with the days remaining */
    data class GracePeriod(val info: LicenseInfo, val daysLeft: Int) : LicenseState

    /** License locked, with the reason */
    data class Locked(val reason: String) : LicenseState
}
