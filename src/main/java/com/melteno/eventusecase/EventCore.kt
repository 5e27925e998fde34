/*
 * Declares the event SDK operations: matching config items and repeat events against statistics
 * data, and saving and reading the config.
 */
package com.melteno.eventusecase

import com.melteno.common.global.model.event.EventConfigItem
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatEventConfig

interface EventCore {
    /**
     * Failures come back inside the Result rather than being thrown.
     */
    suspend fun getEventList(statisticsData: StatisticsData): Result<List<EventConfigItem>>
    fun saveEventConfig(eventConfig: EventConfig)
    /**
     * Declares InterruptedException for Java callers of this non-suspend getter.
     */
    @Throws(InterruptedException::class)
    fun getEventConfig(): EventConfig
    fun getRepeatEventList(statisticsData: StatisticsData): Result<List<RepeatEventConfig>>
}
