/*
 * Declares the toolkit's Koin bindings: one shared IO dispatcher and coroutine scope, while each
 * core and the use case are built anew on every lookup.
 */
package com.melteno.domain.sdk.di

import com.melteno.domain.sdk.usecase.SetEventListenerUsecase
import com.melteno.eventusecase.EventCore
import com.melteno.eventusecase.EventCoreImp
import com.melteno.statistics.StatisticsCore
import com.melteno.statistics.StatisticsCoreImp

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.module.Module
import org.koin.dsl.module

internal val module: Module = module {
    single<CoroutineDispatcher> { Dispatchers.IO }
    // SupervisorJob keeps a failing child coroutine from cancelling its siblings in this scope.
    single { CoroutineScope(SupervisorJob() + get<CoroutineDispatcher>()) }
    factory<StatisticsCore> { StatisticsCoreImp() }
    factory<EventCore> { EventCoreImp() }
    factory<SetEventListenerUsecase> { SetEventListenerUsecase(get(), get(), get(), get()) }
}
