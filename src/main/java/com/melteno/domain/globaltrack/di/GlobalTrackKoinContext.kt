package com.melteno.domain.globaltrack.di

import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/** GlobalTrack's own Koin application; GlobalTrack.init gives it the Android context. */
object GlobalTrackKoinContext {
    val koinApplication: KoinApplication = koinApplication { modules(globalTrackModule) }
}
