package com.melteno.common.global.model.config

/** What the host hands to GlobalTrack.init (ToolKitHelper builds it; GlobalTrack comes with issue 13). */
data class GlobalTrackConfig(
    val appToken: String,
    val isTestMode: Boolean,
    val needStartKoin: Boolean
)
