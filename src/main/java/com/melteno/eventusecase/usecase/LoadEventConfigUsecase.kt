/*
 * Loads the event configuration through the event repository, passing the given Android context
 * along.
 */
package com.melteno.eventusecase.usecase

import android.content.Context
import com.melteno.data.event.EventRepository

class LoadEventConfigUsecase(private val eventRepository: EventRepository) {
    operator fun invoke(context: Context) = eventRepository.loadEventConfig(context)
}
