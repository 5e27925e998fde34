/*
 * Declares the game statistics operations: streams of counters, revenue, day ranks and top revenue
 * per package, their setters, and a foreground check for an Application.
 */
package com.melteno.data.statistics.repository

import android.app.Application
import com.melteno.common.global.model.statistics.AverageDayRank
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.common.model.toprevenue.RevenueData
import kotlinx.coroutines.flow.Flow

interface GameStatisticsRepository {
    fun getAverageDayRankList(): Flow<List<AverageDayRank>>
    /**
     * Declares InterruptedException for Java callers of this non-suspend setter.
     */
    @Throws(InterruptedException::class)
    fun setVictoryCount(count: Int)
    fun getRevenueData(): Flow<RevenueData>
    suspend fun updateRevenue(newRevenue: Double, loginDay: Int, timeWindow: Int)
    fun getAppOpenCount(): Flow<Int>
    suspend fun increaseAppOpenCount()
    fun getPlayerLevel(): Flow<Int>
    suspend fun setPlayerLevel(level: Int)
    fun getVictoryCount(): Flow<Int>
    fun incrementVictoryCount()
    fun getTopRevenue(packageName: String): Flow<TopRevenue>
    fun isAppOnForeground(application: Application): Flow<Boolean>
}
