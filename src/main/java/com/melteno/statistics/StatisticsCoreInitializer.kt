/*
 * Sets up the statistics module once per process: it stores the country and test flag that other
 * classes read, gives the module's own Koin application the Android Context, and starts it as the
 * global Koin only when no global Koin is running and the caller allows it. init must come before
 * StatisticsCoreImp is used.
 */
package com.melteno.statistics

import android.content.Context
import com.melteno.common.model.statistics.Country
import com.melteno.statistics.di.StatisticsCoreKoinComponent
import com.melteno.statistics.di.StatisticsKoinContext
import com.melteno.statistics.usecase.reyun.revenue.LoadTopRevenueUseCase
import kotlin.properties.Delegates
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

object StatisticsCoreInitializer : StatisticsCoreKoinComponent() {
    /**
     * Delegates.notNull throws IllegalStateException if this is read before init assigns it.
     */
    var isTestMode: Boolean by Delegates.notNull()
    lateinit var currentCountry: Country

    private val loadTopRevenueUseCase: LoadTopRevenueUseCase by inject()

    /**
     * The country and test flag are assigned before Koin is configured. With needStartKoin false,
     * or when a global Koin already exists, the module's application gets the Context but is not
     * started here.
     */
    fun init(context: Context, country: Country, isTest: Boolean, needStartKoin: Boolean = true) {
        currentCountry = country
        isTestMode = isTest
        
        // 初始化Koin
        initKoinApplication(context)
        
        // 如果Koin未启动且需要启动，则启动Koin
        if (!isKoinStarted() && needStartKoin) {
            startKoin(StatisticsKoinContext.koinApplication)
        }

    }


    private fun initKoinApplication(applicationContext: Context) {
        StatisticsKoinContext.koinApplication.androidContext(applicationContext)
    }

    private fun isKoinStarted(): Boolean {
        // getOrNull returns null only when no global Koin application has been started.
        return GlobalContext.getOrNull() != null
    }
    
}
