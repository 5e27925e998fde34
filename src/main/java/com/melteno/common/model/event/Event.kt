package com.melteno.common.model.event

/**
 * One event to report: its name, the platforms it goes to ("firebase", "facebook"), its Adjust
 * token, the percentage of calls that report it, and whether the statistics go along with it.
 */
data class Event(
    val name: String,
    val platform: String,
    val adjust: String,
    val reportRatio: Double,
    val needReportState: Boolean = false
)
