package com.melteno.eventusecase.di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/** Resolves from the event SDK's own Koin application, not the global one. */
abstract class EventCoreKoinComponent : KoinComponent {
    /**
     * Unlike the lateinit contexts, this Koin exists as soon as EventKoinContext loads.
     */
    override fun getKoin(): Koin = EventKoinContext.koinApplication.koin
}
