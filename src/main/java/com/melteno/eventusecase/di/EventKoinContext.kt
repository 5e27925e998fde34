/*
 * Builds the event SDK's Koin application from eventModule, without starting global Koin.
 */
package com.melteno.eventusecase.di

import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

object EventKoinContext {
    val koinApplication: KoinApplication = koinApplication { modules(eventModule) }
}
