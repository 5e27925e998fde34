/*
 * Stores the given time as the last launch time. invoke blocks its caller while the repository
 * write runs on the I/O dispatcher.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking

class SaveLastLaunchTimeUsecase(
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke(time: Long) = runBlocking(ioDispatcher) {
        timeStatisticsRepository.saveLastLaunchTime(time)
    }
}
