/*
 * Each class here stores the arguments for one settings body and composes it again when invoked
 * with a Composer. SettingsContentLambda calls ActivatedContent with a license, and
 * SettingsContentLambda2 calls LockedContent with a detail string and a retry callback. Neither
 * uses the Int passed in; both pass the stored changed flags, with the low bit ORed in, through
 * updateChangedFlags.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.bellaria.ockds.license.LicenseInfo
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class SettingsContentLambda(
    private val license: LicenseInfo,
    private val version: String,
    private val settingsRuntimeCaption: String,
    private val onDeactivate: Function0<Unit>,
    private val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        ActivatedContent(
            license = license,
            version = version,
            settingsRuntimeCaption = settingsRuntimeCaption,
            onDeactivate = onDeactivate,
            composer,
            updateChangedFlags(changed or 1)
        )
    }
}

class SettingsContentLambda2(
    private val detail: String,
    private val version: String,
    private val onRetry: Function0<Unit>,
    private val onDeactivate: Function0<Unit>,
    private val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        LockedContent(
            detail = detail,
            version = version,
            onRetry = onRetry,
            onDeactivate = onDeactivate,
            composer,
            updateChangedFlags(changed or 1)
        )
    }
}
