package com.bellaria.ockds.ui.main

import com.bellaria.ockds.update.AppUpdater

/**
 * This suspends until the chosen download or check call returns.
 */
suspend fun refreshAppUpdate(
    state: AppUpdater.State.Error,
) {
    // Retry the download if a manifest is already known, otherwise check again.
    if (state.manifest != null) AppUpdater.download()
    else AppUpdater.check()
}
