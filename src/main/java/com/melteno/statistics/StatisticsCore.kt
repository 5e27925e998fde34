/*
 * Declares the statistics operations the game calls: foreground-time tracking, victory and level
 * counts, ad views and clicks, revenue, app-open counts and launch times. Statistics data and
 * foreground time are read back as Flows. getTopRevenueConfig returns its value directly, and its
 * InterruptedException is declared so Java callers can catch it.
 */
package com.melteno.statistics

import android.app.Application
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.global.model.toprevenue.TopRevenue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow

interface StatisticsCore {
    fun setGameTime(time: Int, unit: TimeUnit)
    fun startFrontGroundTimeTracking(application: Application)
    fun getFrontGroundTime(): Flow<Int>
    fun cancelFrontGroundTimeTracking()
    fun setVictoryCount(count: Int)
    fun recordAdViewed(adType: AdType, adLevel: AdLevel)
    fun updateRevenue(revenue: Double)
    fun getStatisticsData(): Flow<StatisticsData>
    fun recordAdClicked(adType: AdType, adLevel: AdLevel)
    fun setPlayerLevel(level: Int)
    fun increaseAppOpenCount()
    /**
     * Blocking call: implementations may wait on the calling thread until the config is available.
     */
    @Throws(InterruptedException::class)
    fun getTopRevenueConfig(): TopRevenue
    fun getFirstLaunchTime(): Long
    fun saveFirstLaunchTime(timestamp: Long)
    fun saveLastLaunchTime(time: Long)
}
