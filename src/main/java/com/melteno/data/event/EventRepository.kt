/*
 * Declares the event config storage operations: the current config as a nullable stream with its
 * save and a load that needs a Context, and repeat event configs read and written as plain lists.
 */
package com.melteno.data.event

import android.content.Context
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatEventConfig
import kotlinx.coroutines.flow.Flow

interface EventRepository {
    fun saveEventConfig(eventConfig: EventConfig)
    fun getEventConfig(): Flow<EventConfig?>
    fun loadEventConfig(context: Context)
    fun getRepeatEventConfig(): List<RepeatEventConfig>
    fun saveRepeatEventConfig(repeatEventConfigList: List<RepeatEventConfig>)
}
