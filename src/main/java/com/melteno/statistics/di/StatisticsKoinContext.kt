/*
 * Holds the statistics SDK's own Koin application, built with statisticsModule on first access.
 */
package com.melteno.statistics.di

import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

object StatisticsKoinContext {
    val koinApplication: KoinApplication = koinApplication { modules(statisticsModule) }
}
