/*
 * Exposes the stored event config stream to callers.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfig
import com.melteno.data.event.EventRepository
import kotlinx.coroutines.flow.Flow

class GetEventConfigUsecase(private val eventRepository: EventRepository) {
    /**
     * Returns the repository's stream as is, with no caching or mapping.
     */
    operator fun invoke(): Flow<EventConfig?> = eventRepository.getEventConfig()
}
