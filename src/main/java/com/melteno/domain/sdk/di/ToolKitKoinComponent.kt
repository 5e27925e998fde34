package com.melteno.domain.sdk.di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/** Resolves from ToolKit's own Koin application, not the global one. */
abstract class ToolKitKoinComponent : KoinComponent {
    /**
     * Because the koinApplication is lateinit, this throws until ToolKit.init has set it.
     */
    override fun getKoin(): Koin = ToolkitKoinContext.koinApplication.koin
}
