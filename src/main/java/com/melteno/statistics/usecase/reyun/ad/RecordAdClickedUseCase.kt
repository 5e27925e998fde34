/*
 * Records one ad click of the given ad type and level in the ad statistics data source. invoke
 * blocks the calling thread until that write, run on the injected dispatcher, returns.
 */
package com.melteno.statistics.usecase.reyun.ad

import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.data.statistics.datastore.AdStatisticsDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking

class RecordAdClickedUseCase(
    private val adStatisticsDataSource: AdStatisticsDataSource,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke(adType: AdType, adLevel: AdLevel) = runBlocking(ioDispatcher) {
        adStatisticsDataSource.recordAdClick(adType, adLevel)
    }
}
