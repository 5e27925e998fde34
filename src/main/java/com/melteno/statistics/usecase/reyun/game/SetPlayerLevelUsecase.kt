/*
 * Passes the player level to the game statistics repository. The calling thread is blocked until
 * the call on the I/O dispatcher completes.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.GameStatisticsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking

class SetPlayerLevelUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke(level: Int) = runBlocking(ioDispatcher) {
        gameStatisticsRepository.setPlayerLevel(level)
    }
}
