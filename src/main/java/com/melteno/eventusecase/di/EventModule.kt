/*
 * Wires the event SDK in Koin. An IO dispatcher and a supervised scope back the toolkit event
 * DataStore, which is created inside the single EventDataSource. The repository takes the Android
 * context, resolved dependencies and the config base URL. Every use case is a factory over that
 * one repository.
 */
package com.melteno.eventusecase.di

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.melteno.common.model.json.JsonFetcher
import com.melteno.data.event.EventRepository
import com.melteno.data.event.EventRepositoryImp
import com.melteno.data.event.datastore.EventDataSource
import com.melteno.eventusecase.usecase.GetEventConfigUsecase
import com.melteno.eventusecase.usecase.GetMatchedEventUsecase
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.eventusecase.usecase.LoadEventConfigUsecase
import com.melteno.eventusecase.usecase.SaveEventConfigUsecase
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** Followed by the package name and ".v2.json". */
private const val EVENT_CONFIG_URL = "https://revenue-config.example/eventconfig/"

val eventModule = module {
    single<CoroutineDispatcher> { Dispatchers.IO }
    // SupervisorJob keeps one failed child from cancelling the scope the DataStore runs in.
    single { CoroutineScope(SupervisorJob() + get<CoroutineDispatcher>()) }
    // The DataStore is built inside this single, so only one instance opens the file. The file is
    // separate from GlobalTrack's.
    single { EventDataSource(PreferenceDataStoreFactory.create(scope = get()) { File(androidContext().filesDir, "datastore/toolkit_event.preferences_pb") }) }
    single { JsonFetcher() }
    single<EventRepository> { EventRepositoryImp(androidContext(), get(), get(), get(), EVENT_CONFIG_URL, get()) }
    // Factories build a new use case on each get, yet all of them share the single repository.
    factory { LoadEventConfigUsecase(get()) }
    factory { GetEventConfigUsecase(get()) }
    factory { GetMatchedEventUsecase(get()) }
    factory { GetRepeatEventUsecase(get()) }
    factory { SaveEventConfigUsecase(get()) }
}
