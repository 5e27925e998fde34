package com.melteno.common.global.model.config

/**
 * What the host hands to GlobalTrack.init: its app token, the test switch, and whether GlobalTrack's
 * Koin application becomes the global one when no global Koin is running (as the ToolKit
 * initializers' needStartKoin).
 */
data class GlobalTrackConfig(
    val appToken: String,
    val isTestMode: Boolean,
    val needStartKoin: Boolean
)
