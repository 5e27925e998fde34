/*
 * Declares the dependency graph of the statistics SDK, loaded into its own Koin application. One
 * IO-bound coroutine scope and one preferences DataStore back the data sources, which feed the two
 * repositories; the use cases are built from those. Singles are created once and shared, while
 * each factory resolution builds a new use case instance.
 */
package com.melteno.statistics.di

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.melteno.common.model.application.AppLifecycleTracker
import com.melteno.common.model.json.JsonFetcher
import com.melteno.data.statistics.datastore.AdStatisticsDataSource
import com.melteno.data.statistics.datastore.StatisticsDataSource
import com.melteno.data.statistics.datastore.TimeDataSource
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.GameStatisticsRepositoryImp
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepositoryImp
import com.melteno.statistics.StatisticsCoreInitializer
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
import com.melteno.statistics.usecase.reyun.revenue.LoadTopRevenueUseCase
import com.melteno.statistics.usecase.reyun.revenue.UpdateRevenueUsecase
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** Followed by the package name and the file: dev_v2.json in test mode, top_v2.json otherwise. */
private const val TOP_REVENUE_URL = "https://revenue-config.example/toprevenue/"

val statisticsModule = module {
    // Resolved by the scope below, so its coroutines run on the IO pool.
    single<CoroutineDispatcher> { Dispatchers.IO }
    // SupervisorJob keeps one failed child from cancelling the scope's other coroutines; this
    // scope also hosts the DataStore.
    single { CoroutineScope(SupervisorJob() + get<CoroutineDispatcher>()) }
    // Only one DataStore may be active per file, so it must stay a single; it lives under the
    // app's files directory.
    single { PreferenceDataStoreFactory.create(scope = get()) { File(androidContext().filesDir, "datastore/toolkit_statistics.preferences_pb") } }
    single { StatisticsDataSource(get()) }
    single { TimeDataSource(get()) }
    single { AdStatisticsDataSource(get()) }
    single { AppLifecycleTracker() }
    single { JsonFetcher() }
    single<GameStatisticsRepository> {
        // Built once, when the repository is first resolved, so isTestMode is read only at that
        // moment and later changes do not apply.
        val topRevenueURL = TOP_REVENUE_URL + androidContext().packageName +
            (if (StatisticsCoreInitializer.isTestMode) "/dev_v2.json" else "/top_v2.json")
        GameStatisticsRepositoryImp(get(), get(), get(), get(), topRevenueURL, androidContext(), get())
    }
    single<TimeStatisticsRepository> { TimeStatisticsRepositoryImp(get(), get(), androidContext()) }
    // A single, so every resolution shares one tracker and whatever state it keeps.
    single { GameForegroundTimeTrackingUseCase(get(), get(), get()) }
    // Factories from here on: each resolution builds a fresh use case over the shared singles
    // above.
    factory { LoadTopRevenueUseCase(get()) }
    factory { SaveAppFrontGroundTimeUsecase(get(), get()) }
    factory { SetVictoryCountUsecase(get()) }
    factory { RecordAdViewedUseCase(get(), get()) }
    factory { RecordAdClickedUseCase(get(), get()) }
    factory { UpdateRevenueUsecase(get(), get(), get(), androidContext(), get()) }
    factory { GetGameDurationUsecase(get()) }
    factory { GetStatisticsDataUsecase(get(), get(), get(), get(), androidContext()) }
    factory { SetPlayerLevelUsecase(get(), get()) }
    factory { IncreaseAppOpenCountUsecase(get(), get(), get()) }
    factory { GetTopRevenueUsecase(get(), androidContext()) }
    factory { GetFirstLaunchTimeUsecase(get()) }
    factory { SaveFirstLaunchTimeUsecase(get(), get()) }
    factory { SaveLastLaunchTimeUsecase(get(), get()) }
}
