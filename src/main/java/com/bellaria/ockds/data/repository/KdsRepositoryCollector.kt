/*
 * Routes emissions of the repository's two flows by flowId: id 0 receives store ids and restarts
 * the cloud source while started is true, and any other id receives license states and copies a
 * licensed store id into the connection. Together they chain license changes into source restarts.
 */
package com.bellaria.ockds.data.repository

import com.bellaria.ockds.license.LicenseInfo
import com.bellaria.ockds.license.LicenseState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * flowId 0 must be fed store-id strings and any other id license states; a mismatch fails the
 * cast.
 */
class KdsRepositoryCollector(private val repository: KdsRepository, private val flowId: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (flowId) {
            0 ->  {
                repository.onStoreId(value as String)
            }
            else ->  {
                repository.onLicenseState(value as LicenseState)
            }
        }
    }

    private fun KdsRepository.onStoreId(storeId: String) {
        if (started) {
            cloudSource.stop()
            // start runs asynchronously in the repository scope, after the synchronous stop.
            scope.launch {
                cloudSource.start()
            }
        }
    }

    private fun KdsRepository.onLicenseState(state: LicenseState) {
        val info: LicenseInfo
        // States other than Valid and GracePeriod leave the stored id unchanged.
        when (state) {
            is LicenseState.Valid -> {
                info = state.info
            }
            is LicenseState.GracePeriod -> {
                info = state.info
            }
            else           -> return
        }
        connection.setStoreId(info.storeId.orEmpty())
    }
}
