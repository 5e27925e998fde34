/*
 * Sets up the statistics and event SDK once per process from an Application and a ToolKitConfig.
 * init resolves the country, builds a Koin application, starts global Koin only if none is
 * running, then initializes the statistics and event cores, records launch times, starts
 * foreground-time tracking and counts an app open. The injected cores are resolved lazily by
 * inject() on first access. Public calls catch exceptions and print them instead of throwing to
 * the host app.
 */
package com.melteno.domain.sdk

import android.app.Application
import android.content.Context
import android.util.Log

import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.EventListener
import com.melteno.common.model.statistics.Country
import com.melteno.domain.sdk.di.ToolKitKoinComponent
import com.melteno.domain.sdk.di.ToolkitKoinContext
import com.melteno.domain.sdk.di.module
import com.melteno.domain.sdk.usecase.SetEventListenerUsecase
import com.melteno.eventusecase.EventCore
import com.melteno.eventusecase.EventCoreInitializer
import com.melteno.statistics.StatisticsCore
import com.melteno.statistics.StatisticsCoreInitializer

import java.util.Date

import kotlinx.coroutines.CoroutineScope

import org.koin.android.ext.koin.androidContext
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.dsl.koinApplication

object ToolKit : ToolKitKoinComponent() {
    val statisticsCore: StatisticsCore by inject()
    internal val setEventListenerUsecase: SetEventListenerUsecase by inject()
    val eventCore: EventCore by inject()

    const val TAG = "[Statistics]ToolKit"
    lateinit var currentCountry: Country
    private val coroutinescope: CoroutineScope by inject()
    /**
     * Set only after every step of init has run, so an init that throws part way leaves it false
     * and a later call repeats all steps.
     */
    private var isInitialized =false

    fun init(application: Application, toolKitConfig: ToolKitConfig) {
        try {
            if  ( isInitialized ){
                Log.i(TAG, "init: already initialized")
                return
            }

            Log.d(TAG, "init: test mode enabled: ${toolKitConfig.isTestMode}")

            // An unrecognised country code falls back to UNKNOWN
            currentCountry =
                try {
                    Country.valueOf(
                        toolKitConfig.country
                    )
                } catch ( e:Exception ){
                    Country.UNKNOWN
                }

            val applicationContext = application.applicationContext
            initKoinApplication(applicationContext)
            // If the host app already started its own global Koin, that context is left in place
            // and this application is not started globally.
            if (!isKoinStarted()) GlobalContext.startKoin(ToolkitKoinContext.koinApplication)

            StatisticsCoreInitializer.init(
                applicationContext,
                currentCountry,
                toolKitConfig.isTestMode
            )

            EventCoreInitializer.init(
                applicationContext,
                false,
                currentCountry,
                toolKitConfig
            )

            initLaunchTime(toolKitConfig.firstLaunchTime)
            startFrontGroundTimeTracking( application )
            // Runs once per successful init; later init calls return before reaching it.
            statisticsCore.increaseAppOpenCount()
            isInitialized = true
        } catch ( e:Exception ){
            e.printStackTrace()
        }

    }

    /**
     * Failures here are swallowed so that init still goes on to count the app open.
     */
    private fun startFrontGroundTimeTracking( application: Application ) {
        try {
            statisticsCore.startFrontGroundTimeTracking( application )
        } catch ( e:Exception ){
            e.printStackTrace()
        }
    }

    private fun isKoinStarted(): Boolean{
        return GlobalContext.getOrNull() != null
    }

    private fun initKoinApplication( context: Context ){
        try {
            // The built application is kept in ToolkitKoinContext, which init then passes to
            // startKoin when no global Koin exists.
            ToolkitKoinContext.koinApplication = koinApplication {
                androidContext(context)
                modules(module)
            }
        } catch ( e:Exception ){
            e.printStackTrace()
        }
    }

    fun setEventListener(eventListener: EventListener) {
        try {
            setEventListenerUsecase.invoke(eventListener)
        } catch ( e:Exception ){
            e.printStackTrace()
        }
    }

    private fun initLaunchTime(firstLaunchTime: Long) {
        try {
            val currentLaunchTime: Date = Date()

            // A first launch time in the future is clamped to now
            val launchTime =
                if (firstLaunchTime > currentLaunchTime.time) currentLaunchTime.time else firstLaunchTime

            // Zero means no first launch time has been stored yet.
            val storedFirstLaunchTime = statisticsCore.getFirstLaunchTime()

            // Example: stored 0 and a past config value of 500 save first=500 and last=now, while
            // a stored value equal to the config value writes nothing.
            when {
                storedFirstLaunchTime == 0L -> {
                    statisticsCore.saveFirstLaunchTime(launchTime)
                    statisticsCore.saveLastLaunchTime(currentLaunchTime.time)
                }

                // Compares with the raw config value, not the clamped one. With stored 1000 and
                // config 2000 in the past, 2000 replaces it, and the last launch time is not
                // touched on this path.
                storedFirstLaunchTime != firstLaunchTime -> {
                    statisticsCore.saveFirstLaunchTime(launchTime)
                }
            }
        } catch ( e:Exception ){
            e.printStackTrace()
        }

    }
}
