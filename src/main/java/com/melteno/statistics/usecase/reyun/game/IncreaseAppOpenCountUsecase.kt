/*
 * invoke blocks its caller while it reads and updates the launch statistics on the I/O dispatcher,
 * then counts the open.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.Calendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking

/**
 * Counts an app open; the first open on a new calendar day also counts a login day.
 */
class IncreaseAppOpenCountUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke() = runBlocking(ioDispatcher) {
        val now = System.currentTimeMillis()
        // The previous launch time is read before the new one is saved. If the time were saved
        // first, every open would compare as the same day.
        if (!isSameDay(timeStatisticsRepository.getLastLaunchTime(), now)) {
            timeStatisticsRepository.incrementLoginDays()
        }
        timeStatisticsRepository.saveLastLaunchTime(now)
        gameStatisticsRepository.increaseAppOpenCount()
    }

    /**
     * Compares year and day of year in the device's default time zone. So 23:50 and 00:10 on the
     * next local day differ, although they are only 20 minutes apart.
     */
    private fun isSameDay(first: Long, second: Long): Boolean {
        val firstDay = Calendar.getInstance().apply { timeInMillis = first }
        val secondDay = Calendar.getInstance().apply { timeInMillis = second }
        return firstDay[Calendar.YEAR] == secondDay[Calendar.YEAR] && firstDay[Calendar.DAY_OF_YEAR] == secondDay[Calendar.DAY_OF_YEAR]
    }
}
