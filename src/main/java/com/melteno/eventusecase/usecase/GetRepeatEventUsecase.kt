package com.melteno.eventusecase.usecase

import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.data.event.EventRepository

/**
 * The repeat events whose condition the statistics meet and that have reports left. They are
 * returned with the snapshot of their last report (for the aggregated data) and stored with one
 * report less, the new snapshot and the condition's new previous value.
 */
class GetRepeatEventUsecase(private val eventRepository: EventRepository) {
    operator fun invoke(statisticsData: StatisticsData): Result<List<RepeatEventConfig>> = runCatching {
        val configs = eventRepository.getRepeatEventConfig()
        // Events with no reports left never fire, whatever the statistics.
        val fired = configs.filter { it.repeatCount > 0 && it.isConditionsSatisfied(statisticsData) }
        // Nothing is written when nothing fires.
        if (fired.isNotEmpty()) {
            eventRepository.saveRepeatEventConfig(configs.map {
                // Only the stored copies change; the returned configs keep the old count and
                // snapshot.
                if (it in fired) it.copy(repeatCount = it.repeatCount - 1, statisticsData = statisticsData) else it
            })
        }
        fired
    }
}
