/*
 * Returns the first launch time stored in the time statistics repository. It is read on the
 * caller's thread, with no dispatcher.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository

class GetFirstLaunchTimeUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(): Long = timeStatisticsRepository.getFirstLaunchTime()
}
