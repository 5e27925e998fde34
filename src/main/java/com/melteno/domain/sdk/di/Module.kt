package com.melteno.domain.sdk.di

import com.melteno.domain.sdk.usecase.SetEventListenerUsecase
import com.melteno.eventusecase.EventCore
import com.melteno.statistics.StatisticsCore

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Factories create a new instance on every injection, so ToolKit and SetEventListenerUsecase each
 * hold separate cores.
 */
internal val module: Module = module {
    factory<StatisticsCore> { StatisticsCore() }
    factory<EventCore> { EventCore() }
    factory<SetEventListenerUsecase> { SetEventListenerUsecase(get()) }
}
