/*
 * Saves the given event configuration by passing it straight to the event repository.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfig
import com.melteno.data.event.EventRepository

class SaveEventConfigUsecase(private val eventRepository: EventRepository) {
    operator fun invoke(eventConfig: EventConfig) = eventRepository.saveEventConfig(eventConfig)
}
