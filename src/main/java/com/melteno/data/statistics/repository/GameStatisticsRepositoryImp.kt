/*
 * Wraps a statistics data source, exposing its stored flows and writing counters, player level and
 * revenue through it on the I/O dispatcher. Construction starts a background load of top revenue
 * JSON, which is fetched from a URL and saved to a file when online, or otherwise read from that
 * file, and is then converted and stored. Revenue updates read the current revenue data once, add
 * the new amount to per-day and per-time-window totals, and write the result back. Several getters
 * block the calling thread with runBlocking while switching dispatchers, and most writers catch
 * and print their exceptions.
 */
package com.melteno.data.statistics.repository

import android.app.Application
import android.content.Context
import android.util.Log
import com.melteno.common.model.application.AppLifecycleTracker
import com.melteno.common.model.json.JsonFetcher
import com.melteno.common.global.model.statistics.AverageDayRank
import com.melteno.common.model.toprevenue.RevenueData
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.common.global.model.extension.isInternetConnected
import com.melteno.data.statistics.datastore.StatisticsDataSource
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

class GameStatisticsRepositoryImp(
    private val statisticsDataSource: StatisticsDataSource,
    private val ioDispatcher: CoroutineDispatcher,
    private val appLifecycleTracker: AppLifecycleTracker,
    private val urlJsonFetcher: JsonFetcher,
    private val topRevenueURL: String,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) : GameStatisticsRepository {

    /**
     * The load is launched on the injected scope, so construction returns without waiting for the
     * network or file work.
     */
    init {
        coroutineScope.launch(ioDispatcher) {
            loadTopRevenue(context)
        }
    }

    override fun getAverageDayRankList(): Flow<List<AverageDayRank>> {
        return statisticsDataSource.averageDayRankList
    }

    @Throws(InterruptedException::class)
    override fun setVictoryCount(count: Int) {
        // Blocks the caller until the write finishes on the I/O dispatcher; there is no catch
        // here, so a failure reaches the caller.
        runBlocking {
            withContext(ioDispatcher) {
                statisticsDataSource.setVictoryCount(count)
            }
        }
    }

    override fun getRevenueData(): Flow<RevenueData> {
        return statisticsDataSource.revenueData
    }

    override suspend fun updateRevenue(
        newRevenue: Double,
        loginDay: Int,
        timeWindow: Int
    ) {
        try {
            withContext(ioDispatcher) {
                // If the flow completes without emitting, the block returns early and nothing is
                // written.
                val currentRevenueData = statisticsDataSource.revenueData.firstOrNull() ?: return@withContext
                // 更新数据
                Log.i(TAG, "current revenueData: $currentRevenueData")
                val newRevenueData = currentRevenueData.copy()
                // Sums go through BigDecimal built from the string forms, so 0.1 plus 0.2 becomes
                // 0.3 rather than the double sum 0.30000000000000004.
                if (newRevenueData.dayRevenue.containsKey(loginDay)) {
                    newRevenueData.dayRevenue[loginDay]?.let { currentRevenue ->
                        newRevenueData.dayRevenue[loginDay] =
                            (BigDecimal(currentRevenue.toString()) + BigDecimal(newRevenue.toString())).toDouble()
                    }
                } else {
                    // The first amount for a day is stored as given, after the same string and
                    // BigDecimal round trip.
                    newRevenueData.dayRevenue[loginDay] = BigDecimal(newRevenue.toString()).toDouble()
                }

                // For example, updateRevenue(1.5, 3, 2) with window 2 holding 2.0 and no entry for
                // day 3 leaves window 2 at 3.5 and day 3 at 1.5.
                if (newRevenueData.timeWindowRevenue.containsKey(timeWindow)) {
                    newRevenueData.timeWindowRevenue[timeWindow]?.let { currentRevenue ->
                        newRevenueData.timeWindowRevenue[timeWindow] =
                            (BigDecimal(currentRevenue.toString()) + BigDecimal(newRevenue.toString())).toDouble()
                    }
                } else {
                    newRevenueData.timeWindowRevenue[timeWindow] = BigDecimal(newRevenue.toString()).toDouble()
                }
                // Both updated maps are persisted together in a single write.
                statisticsDataSource.updateRevenueData(newRevenueData)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getAppOpenCount(): Flow<Int> {
        // runBlocking only returns the flow object, and values arrive later when the caller
        // collects it.
        return runBlocking {
            withContext(ioDispatcher) {
                statisticsDataSource.appOpenCount
            }
        }
    }

    override suspend fun increaseAppOpenCount() {
        try {
            statisticsDataSource.increaseAppOpenCount()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getPlayerLevel(): Flow<Int> {
        return runBlocking {
            withContext(ioDispatcher) {
                statisticsDataSource.playerLevel
            }
        }
    }

    override suspend fun setPlayerLevel(level: Int) {
        try {
            withContext(ioDispatcher) {
                statisticsDataSource.setPlayerLevel(level)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getVictoryCount(): Flow<Int> {
        return runBlocking {
            withContext(ioDispatcher) {
                statisticsDataSource.victoryCount
            }
        }
    }

    override fun incrementVictoryCount() {
        try {
            runBlocking {
                withContext(ioDispatcher) {
                    statisticsDataSource.incrementVictoryCount()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getTopRevenue(packageName: String): Flow<TopRevenue> {
        return statisticsDataSource.topRevenue
    }

    override fun isAppOnForeground(application: Application): Flow<Boolean> {
        // The tracker is registered again on each call before its foreground flow is returned.
        application.registerActivityLifecycleCallbacks(appLifecycleTracker)
        return runBlocking {
            withContext(ioDispatcher) {
                appLifecycleTracker.isAppOnForeground
            }
        }
    }

    /**
     * Only the init block calls this; it runs inside the launched coroutine but still waits with
     * runBlocking for the I/O work.
     */
    private fun loadTopRevenue(context: Context) {
        try {
            runBlocking {
                withContext(ioDispatcher) {
                    val topJsonString: String
                    if (isInternetConnected(context)) {
                        topJsonString = urlJsonFetcher.fetchJsonFromUrl(topRevenueURL)
                        // Saving the fetched JSON under FILE_NAME gives the offline branch a copy
                        // to read on a later run.
                        statisticsDataSource.saveTopRevenueJson(
                            FILE_NAME,
                            topJsonString,
                            context
                        )
                    } else {
                        topJsonString = statisticsDataSource.readTopRevenueJson(
                            FILE_NAME,
                            context
                        )
                    }
                    // The JSON from either branch goes through the same conversion before it is
                    // stored as the top revenue value.
                    val topRevenue = JsonToModelConverter.jsonToTopRevenue(topJsonString)
                    statisticsDataSource.setTopRevenue(topRevenue)
                }
            }
        } catch (e: Exception) {
            // A failure while fetching, reading, saving or converting is printed, and the stored
            // top revenue is then not set.
            e.printStackTrace()
        }
    }

    companion object {
        const val TAG = "GameStatisticsRepository"
        /**
         * The same name is used for both saving and reading the cached JSON.
         */
        const val FILE_NAME = "top_v2.json"
    }
}
