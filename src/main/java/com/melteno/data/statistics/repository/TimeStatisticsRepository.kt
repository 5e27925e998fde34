/*
 * Declares the time statistics operations: a foreground time stream with its unit, launch
 * timestamps and the login day counter.
 */
package com.melteno.data.statistics.repository

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow

interface TimeStatisticsRepository {
    fun getFrontGroundTime(): Flow<Pair<Int, TimeUnit>>
    suspend fun saveFrontGroundTime(time: Int, timeUnit: TimeUnit)
    suspend fun getLastLaunchTime(): Long
    suspend fun saveLastLaunchTime(timestamp: Long)
    /**
     * Not suspend, unlike the other getters here, so an implementation must answer without
     * suspending.
     */
    fun getFirstLaunchTime(): Long
    suspend fun saveFirstLaunchTime(timestamp: Long)
    suspend fun getLoginDays(): Int
    suspend fun incrementLoginDays()
}
