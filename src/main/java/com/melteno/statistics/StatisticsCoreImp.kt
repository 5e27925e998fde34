/*
 * Implements StatisticsCore by passing each call to one use case that Koin injects, adding the
 * country from StatisticsCoreInitializer where revenue is involved. Most write operations catch
 * any Exception and only print its stack trace, so a failing use case does not reach the game.
 * getStatisticsData, increaseAppOpenCount, getTopRevenueConfig and getFirstLaunchTime have no
 * catch. StatisticsCoreInitializer.init must run first, because the country and the Koin setup
 * come from it.
 */
package com.melteno.statistics

import android.app.Application
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.Country
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.statistics.di.StatisticsCoreKoinComponent
import com.melteno.statistics.usecase.reyun.GetStatisticsDataUsecase
import com.melteno.statistics.usecase.reyun.ad.RecordAdClickedUseCase
import com.melteno.statistics.usecase.reyun.ad.RecordAdViewedUseCase
import com.melteno.statistics.usecase.reyun.game.GameForegroundTimeTrackingUseCase
import com.melteno.statistics.usecase.reyun.game.GetFirstLaunchTimeUsecase
import com.melteno.statistics.usecase.reyun.game.GetGameDurationUsecase
import com.melteno.statistics.usecase.reyun.game.IncreaseAppOpenCountUsecase
import com.melteno.statistics.usecase.reyun.game.SaveAppFrontGroundTimeUsecase
import com.melteno.statistics.usecase.reyun.game.SaveFirstLaunchTimeUsecase
import com.melteno.statistics.usecase.reyun.game.SaveLastLaunchTimeUsecase
import com.melteno.statistics.usecase.reyun.game.SetPlayerLevelUsecase
import com.melteno.statistics.usecase.reyun.game.SetVictoryCountUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetTopRevenueUsecase
import com.melteno.statistics.usecase.reyun.revenue.UpdateRevenueUsecase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.component.inject

class StatisticsCoreImp : StatisticsCoreKoinComponent(), StatisticsCore {

    companion object {
        private const val TAG = "[Statistics]StatisticsCoreImp"
    }

    /**
     * Every use case here is resolved lazily by Koin on first access, so the Koin application must
     * be set up before any method is called.
     */
    private val saveAppFrontGroundTimeUsecase: SaveAppFrontGroundTimeUsecase by inject()
    private val gameForegroundTimeTrackingUseCase: GameForegroundTimeTrackingUseCase by inject()
    private val setVictoryCountUsecase: SetVictoryCountUsecase by inject()
    private val recordAdViewedUseCase: RecordAdViewedUseCase by inject()
    private val updateRevenueUsecase: UpdateRevenueUsecase by inject()
    private val getStatisticsDataUsecase: GetStatisticsDataUsecase by inject()
    private val recordAdClickedUseCase: RecordAdClickedUseCase by inject()
    private val setPlayerLevelUsecase: SetPlayerLevelUsecase by inject()
    private val increaseAppOpenCountUsecase: IncreaseAppOpenCountUsecase by inject()
    private val getTopRevenueUsecase: GetTopRevenueUsecase by inject()
    private val getFirstLaunchTimeUsecase: GetFirstLaunchTimeUsecase by inject()
    private val saveFirstLaunchTimeUsecase: SaveFirstLaunchTimeUsecase by inject()
    private val saveLastLaunchTimeUsecase: SaveLastLaunchTimeUsecase by inject()
    private val getGameDurationUsecase: GetGameDurationUsecase by inject()
    
    /**
     * Read once, on first use, from StatisticsCoreInitializer.currentCountry, which is lateinit.
     * Reading it before init throws. A later init with another country is not seen by this
     * instance after the first read.
     */
    private val country: Country by lazy {
        StatisticsCoreInitializer.currentCountry
    }

    /**
     * Like the other wrappers below, this prints the exception and returns normally, so the caller
     * cannot tell that the save failed.
     */
    override fun setGameTime(time: Int, unit: TimeUnit) {
        try {
            saveAppFrontGroundTimeUsecase(time, unit)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun startFrontGroundTimeTracking(application: Application) {
        try {
            gameForegroundTimeTrackingUseCase(application)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only an exception thrown while the Flow is being created becomes an emptyFlow. Errors raised
     * while the Flow is collected still reach the collector.
     */
    override fun getFrontGroundTime(): Flow<Int> {
        return try {
            getGameDurationUsecase()
        } catch (e: Exception) {
            emptyFlow()
        }
    }

    /**
     * Stops the same injected tracking instance that startFrontGroundTimeTracking started.
     */
    override fun cancelFrontGroundTimeTracking() {
        try {
            gameForegroundTimeTrackingUseCase.stopTrackingTime()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setVictoryCount(count: Int) {
        try {
            setVictoryCountUsecase(count)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun recordAdViewed(adType: AdType, adLevel: AdLevel) {
        try {
            recordAdViewedUseCase(adType, adLevel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The country is read inside the try, so a missing currentCountry here is printed and ignored,
     * not thrown.
     */
    override fun updateRevenue(revenue: Double) {
        try {
            updateRevenueUsecase(revenue, country)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No catch: a missing country or a use-case failure is thrown to the caller.
     */
    override fun getStatisticsData(): Flow<StatisticsData> {
        return getStatisticsDataUsecase(country)
    }

    override fun recordAdClicked(adType: AdType, adLevel: AdLevel) {
        try {
            recordAdClickedUseCase(adType, adLevel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setPlayerLevel(level: Int) {
        try {
            setPlayerLevelUsecase(level)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * No catch, so any failure propagates.
     */
    override fun increaseAppOpenCount() {
        increaseAppOpenCountUsecase()
    }

    /**
     * runBlocking holds the calling thread until the Flow's first value. It waits as long as the
     * Flow emits nothing. If the Flow completes without a value, first() throws
     * NoSuchElementException.
     */
    @Throws(InterruptedException::class)
    override fun getTopRevenueConfig(): TopRevenue {
        return runBlocking {
            getTopRevenueUsecase().first()
        }
    }

    /**
     * No catch, so a read failure propagates.
     */
    override fun getFirstLaunchTime(): Long {
        return getFirstLaunchTimeUsecase()
    }

    override fun saveFirstLaunchTime(timestamp: Long) {
        try {
            saveFirstLaunchTimeUsecase(timestamp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun saveLastLaunchTime(time: Long) {
        try {
            saveLastLaunchTimeUsecase(time)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
