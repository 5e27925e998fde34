package com.melteno.common.model.event

import com.melteno.common.global.model.event.EventConfigItem

/**
 * The event config items still waiting for their thresholds.
 */
data class EventConfig(val eventConfigItemList: MutableList<EventConfigItem>)
