/*
 * Passes the victory count straight to the game statistics repository on the caller's thread, with
 * no dispatcher.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.GameStatisticsRepository

class SetVictoryCountUsecase(private val gameStatisticsRepository: GameStatisticsRepository) {
    operator fun invoke(count: Int) = gameStatisticsRepository.setVictoryCount(count)
}
