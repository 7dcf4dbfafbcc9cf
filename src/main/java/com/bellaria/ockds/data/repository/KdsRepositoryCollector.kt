package com.bellaria.ockds.data.repository

import com.bellaria.ockds.license.LicenseInfo
import com.bellaria.ockds.license.LicenseState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * classId 0 must be fed store-id strings and any other id license states; a mismatch fails the
 * cast.
 */
class KdsRepositoryCollector(private val repository: KdsRepository, private val classId: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (classId) {
            0 ->  {
                repository.compute(value as String)
            }
            else ->  {
                repository.compute(value as LicenseState)
            }
        }
    }

    /**
     * Any emission, including the initial value delivered on collect, restarts the cloud source
     * once started.
     */
    private fun KdsRepository.compute(storeId: String) {
        if (started) {
            cloudSource.stop()
            scope.launch {
                cloudSource.start()
            }
        }
    }

    /**
     * Only Valid and GracePeriod carry info; other states keep the current store id.
     */
    private fun KdsRepository.compute(s: LicenseState) {
        val infoVal: LicenseInfo
        when (s) {
            is LicenseState.Valid -> {
                infoVal = s.info
            }
            is LicenseState.GracePeriod -> {
                infoVal = s.info
            }
            else           -> return
        }
        // A null store id is applied as "".
        connection.setStoreId(infoVal.storeId.orEmpty())
    }
}
