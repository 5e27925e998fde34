package com.melteno.domain.globaltrack.matcher

import com.melteno.data.taichi.datastore.model.TaichiEventItem

/** Keeps the items whose value the revenue has reached; an item without a value is never reached. */
class RevenueProcessor(
    private val revenue: Double
) : EventListProcessor {
    /**
     * The bound is inclusive: revenue 1.0 reaches value 1.0. The input order is kept.
     */
    override fun process(list: List<TaichiEventItem>): List<TaichiEventItem> =
        list.filter { taichiEventItem -> taichiEventItem.value.let { it != null && revenue >= it } }
}
