package com.melteno.common.model.event

import com.melteno.common.global.model.statistics.StatisticsData

/**
 * The answer to a request: either the events with their statistics, or the error.
 */
interface EventListener {
    fun onSuccess(eventList: List<Event>, statisticsData: StatisticsData)
    fun onError(throwable: Throwable)
}
