/*
 * Wires the GlobalTrack SDK into a Koin module. An IO dispatcher and a supervised scope back one
 * preferences DataStore file, shared by the Taichi data source and the statistics repository. The
 * event repository is built from resolved dependencies and the config base URL. Singles last as
 * long as the Koin application, while the use cases and TaichiCore are factories, built anew on
 * each get.
 */
package com.melteno.domain.globaltrack.di

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.melteno.common.global.model.application.AppLifecycleTracker
import com.melteno.common.global.model.json.JsonFetcher
import com.melteno.data.taichi.datastore.TaichiDataSource
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiEventRepositoryImpl
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.domain.globaltrack.TaichiCore
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import com.melteno.globaltrack.usecase.taichi.LoadTaichiEventConfigUsecase
import com.melteno.globaltrack.usecase.taichi.SetTaichiEventListenerUsecase
import com.melteno.globaltrack.usecase.taichi.UpdateTaichiRevenueUsecase
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** Followed by the package name and ".json". */
private const val TAICHI_CONFIG_URL = "https://revenue-config.example/taichi/"

val globalTrackModule = module {
    single<CoroutineDispatcher> { Dispatchers.IO }
    // SupervisorJob keeps one failed child from cancelling the scope, and with it the DataStore
    // running in it.
    single { CoroutineScope(SupervisorJob() + get<CoroutineDispatcher>()) }
    // DataStore allows only one active instance per file in a process, so this must stay a single.
    single { PreferenceDataStoreFactory.create(scope = get()) { File(androidContext().filesDir, "datastore/globaltrack.preferences_pb") } }
    single { TaichiDataSource(get()) }
    single { TaichiStatisticsRepository(get()) }
    single { JsonFetcher() }
    single<TaichiEventRepository> { TaichiEventRepositoryImpl(get(), get(), TAICHI_CONFIG_URL) }
    single { AppLifecycleTracker() }
    // A single, so GlobalTrack.init and any later get share one tracking instance.
    single { GameForegroundTimeTrackingUseCase(get(), get(), get(), get()) }
    factory { LoadTaichiEventConfigUsecase(get(), get()) }
    factory { UpdateTaichiRevenueUsecase(get(), get()) }
    factory { SetTaichiEventListenerUsecase(get(), get(), get()) }
    factory { TaichiCore(get()) }
}
