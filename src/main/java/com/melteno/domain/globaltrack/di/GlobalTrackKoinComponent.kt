package com.melteno.domain.globaltrack.di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/** Resolves from GlobalTrack's own Koin application, not the global one. */
abstract class GlobalTrackKoinComponent : KoinComponent {
    /**
     * This throws if called before GlobalTrack.init has set koinApplication.
     */
    override fun getKoin(): Koin = GlobalTrackKoinContext.koinApplication.koin
}
