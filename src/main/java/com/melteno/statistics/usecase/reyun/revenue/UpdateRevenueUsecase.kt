/*
 * The whole update runs as one blocking call on the I/O dispatcher. The new revenue is recorded
 * before the per-day revenue is read for ranking.
 */
package com.melteno.statistics.usecase.reyun.revenue

import android.content.Context
import com.melteno.common.global.model.statistics.AverageDayRank
import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.datastore.StatisticsDataSource
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.timeWindowOf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Adds revenue to the current login day and time window, then ranks the average daily revenue of the
 * first N days against the country's "dayN" top thresholds: incomeRankData lists every top it reaches.
 */
class UpdateRevenueUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val statisticsDataSource: StatisticsDataSource,
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher
) {
    operator fun invoke(revenue: Double, country: Country) = runBlocking(ioDispatcher) {
        val loginDay = timeStatisticsRepository.getLoginDays()
        val timeWindow = timeWindowOf(timeStatisticsRepository.getFirstLaunchTime(), System.currentTimeMillis())
        gameStatisticsRepository.updateRevenue(revenue, loginDay, timeWindow)
        // If the table has no entry for the country's name, the method ends after recording the
        // revenue and leaves the stored rank list unchanged.
        val days = gameStatisticsRepository.getTopRevenue(context.packageName).first().country[country.name]?.days
            ?: return@runBlocking
        val dayRevenue = gameStatisticsRepository.getRevenueData().first().dayRevenue
        // Keys that are not integers, or that exceed the login days, are dropped. For example,
        // with 3 login days, keys "1", "3" and "7" give ranks for 1 and 3 days.
        statisticsDataSource.setAverageDayRankList(days.mapNotNull { (key, day) ->
            key.toIntOrNull()?.takeIf { it in 1..loginDay }?.let { n ->
                val average = (1..n).sumOf { dayRevenue[it] ?: 0.0 } / n
                // Thresholds of 0 or below are skipped, and an average equal to a threshold
                // reaches it. Non-numeric top keys are dropped.
                AverageDayRank(n, day.top.filter { (_, top) -> top > 0 && average >= top }.keys.mapNotNull { it.toIntOrNull() }.sorted())
            }
        })
    }
}
