/*
 * Converts the stored foreground time from whatever unit it was saved in, truncating toward zero.
 * For example, 150 seconds gives 2.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The stored foreground time in whole minutes. */
class GetGameDurationUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(): Flow<Int> =
        timeStatisticsRepository.getFrontGroundTime().map { (time, unit) -> unit.toMinutes(time.toLong()).toInt() }
}
