package com.melteno.common.global.model.config

/**
 * What the host hands to GlobalTrack.init: its app token, the test switch, and whether the Taichi
 * revenue events run (config load and foreground time tracking).
 */
data class GlobalTrackConfig(
    val appToken: String,
    val isTestMode: Boolean,
    val enableTaichi: Boolean
)
