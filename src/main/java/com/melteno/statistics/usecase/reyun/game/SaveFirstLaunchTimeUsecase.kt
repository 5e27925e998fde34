/*
 * Stores the given timestamp as the first launch time. The write runs on the I/O dispatcher, and
 * the caller is blocked until it finishes.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking

class SaveFirstLaunchTimeUsecase(
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke(timestamp: Long) = runBlocking(ioDispatcher) {
        timeStatisticsRepository.saveFirstLaunchTime(timestamp)
    }
}
