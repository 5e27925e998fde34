/*
 * Forwards time statistics reads and writes to a TimeDataSource as the TimeStatisticsRepository.
 * Save methods for last launch, first launch and login days switch to ioDispatcher. All four save
 * methods catch exceptions and only print the stack trace, so callers never see a failed write.
 * saveFrontGroundTime stays on the caller's context. getFirstLaunchTime is the one synchronous
 * read that blocks its thread.
 */
package com.melteno.data.statistics.repository

import android.content.Context

import com.melteno.data.statistics.datastore.TimeDataSource

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class TimeStatisticsRepositoryImp(
    internal val timeDataSource: TimeDataSource,
    private val ioDispatcher: CoroutineDispatcher,
    private val context: Context,
) :
    TimeStatisticsRepository {

    companion object {
        const val TAG: String = "[Statistics]TimeStatisticsRepositoryImp"
    }

    /**
     * Returns the source's flow unchanged; each emission pairs an amount with its TimeUnit.
     */
    override fun getFrontGroundTime(): Flow<Pair<Int, TimeUnit>> =
        timeDataSource.getFrontTimeStream()


    override suspend fun saveFrontGroundTime(
        time: Int,
        timeUnit: TimeUnit
    ) {
        try {
            timeDataSource.saveGameTime(time, timeUnit)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun getLastLaunchTime(): Long {
        // Not wrapped in try/catch, so an exception from the source reaches the caller.
        return timeDataSource.getLastLaunchTime()
    }

    override suspend fun saveLastLaunchTime(timestamp: Long) {
        try {
            withContext(ioDispatcher) {
                timeDataSource.saveLastLaunchTime(timestamp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getFirstLaunchTime(): Long {
        // Blocks the calling thread until the read on ioDispatcher returns.
        return runBlocking {
            withContext(ioDispatcher) {
                timeDataSource.getFirstLaunchTime()
            }
        }
    }

    override suspend fun saveFirstLaunchTime(timestamp: Long) {
        try {
            withContext(ioDispatcher) {
                timeDataSource.saveFirstLaunchTime(timestamp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun getLoginDays(): Int {
        // Runs on the caller's context, and any exception from the source propagates.
        return timeDataSource.getLoginDays()
    }


    override suspend fun incrementLoginDays() {
        try {
            withContext(ioDispatcher) {
                timeDataSource.incrementLoginDays()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
