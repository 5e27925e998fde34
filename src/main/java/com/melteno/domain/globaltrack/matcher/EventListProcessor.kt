package com.melteno.domain.globaltrack.matcher

import com.melteno.data.taichi.datastore.model.TaichiEventItem

/** One step of matching: keeps the items that pass it. */
interface EventListProcessor {
    /**
     * Steps can be chained, each taking the previous step's output.
     */
    fun process(list: List<TaichiEventItem>): List<TaichiEventItem>
}
