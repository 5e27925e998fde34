package com.melteno.domain.globaltrack

import android.app.Application
import android.util.Log
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.domain.globaltrack.di.GlobalTrackKoinComponent
import com.melteno.domain.globaltrack.di.GlobalTrackKoinContext
import com.melteno.domain.globaltrack.di.globalTrackModule
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import com.melteno.globaltrack.usecase.taichi.LoadTaichiEventConfigUsecase
import com.melteno.globaltrack.usecase.taichi.SetTaichiEventListenerUsecase
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.get
import org.koin.core.context.GlobalContext
import org.koin.dsl.koinApplication

/**
 * The GlobalTrack SDK: Taichi revenue events. init and setTaichiEventListener catch and print their
 * own exceptions.
 */
object GlobalTrack : GlobalTrackKoinComponent() {
    const val TAG = "GlobalTrack"

    /** The SDK version, which the host reports. */
    val version: String = "1.0.0"

    /** Takes the ad revenue; usable once init has run. */
    val taichiCore: TaichiCore get() = get()

    /**
     * This is set only after every init step succeeds, so an init that threw can be run again.
     */
    private var isInitialized = false
    private var firstInitTime = 0L

    /**
     * Runs once; a second call returns at once. It loads the Taichi config (from the server only
     * while none is stored) and tracks the foreground time. firstInitTime (epoch ms) starts the first
     * time window.
     */
    fun init(application: Application, config: GlobalTrackConfig, firstInitTime: Long) {
        try {
            if (isInitialized) {
                Log.i(TAG, "init: already initialized")
                return
            }
            Log.d(TAG, "init: test mode enabled: ${config.isTestMode}")
            // Kept so setTaichiEventListener can pass it to its use case.
            this.firstInitTime = firstInitTime
            // A private Koin application, so GlobalTrack's singletons stay apart from the host's
            // Koin graph.
            GlobalTrackKoinContext.koinApplication = koinApplication {
                androidContext(application.applicationContext)
                modules(globalTrackModule)
            }
            // This becomes the global Koin only when the config asks and none is running, so a
            // host's own Koin is left as is.
            if (config.needStartKoin && GlobalContext.getOrNull() == null) {
                GlobalContext.startKoin(GlobalTrackKoinContext.koinApplication)
            }
            // This must follow the koinApplication assignment, because get() resolves through it
            // and the lateinit throws before it is set.
            get<LoadTaichiEventConfigUsecase>()(application.packageName)
            get<GameForegroundTimeTrackingUseCase>().invoke(application)
            isInitialized = true
        } catch (e: Exception) {
            // Failures are only printed, and isInitialized stays false.
            e.printStackTrace()
        }
    }

    /** The listener gets each reached Taichi event once; call it once, after init. */
    fun setTaichiEventListener(taichiEventListener: TaichiEventListener) {
        try {
            // Before init, resolving from the unset koinApplication throws; that is caught here
            // and only printed.
            get<SetTaichiEventListenerUsecase>()(taichiEventListener, firstInitTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
