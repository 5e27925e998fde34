package com.melteno.common.model.config

/**
 * What the host hands to ToolKit.init: the country code (an enum name of Country), the test switch
 * and the first launch time in epoch milliseconds.
 */
data class ToolKitConfig(
    val country: String,
    val isTestMode: Boolean,
    val firstLaunchTime: Long
)
