package com.melteno.statistics.di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/** Resolves from the statistics SDK's own Koin application, not the global one. */
abstract class StatisticsCoreKoinComponent : KoinComponent {
    /**
     * Every lookup goes to StatisticsKoinContext, so its modules must resolve everything.
     */
    override fun getKoin(): Koin = StatisticsKoinContext.koinApplication.koin
}
