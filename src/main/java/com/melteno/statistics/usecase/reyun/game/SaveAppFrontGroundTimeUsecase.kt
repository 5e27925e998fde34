/*
 * Overwrites the stored foreground time with the given amount and unit. The caller is blocked
 * until the repository write on the I/O dispatcher returns.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking

class SaveAppFrontGroundTimeUsecase(
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke(time: Int, unit: TimeUnit) = runBlocking(ioDispatcher) {
        timeStatisticsRepository.saveFrontGroundTime(time, unit)
    }
}
