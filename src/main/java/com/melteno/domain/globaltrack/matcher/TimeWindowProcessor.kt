/*
 * Filters event items by whether their window range admits the configured timeWindow; items with
 * no range always pass.
 */
package com.melteno.domain.globaltrack.matcher

import com.melteno.data.taichi.datastore.model.TaichiEventItem

class TimeWindowProcessor(
    private val timeWindow: Int
) : EventListProcessor {
    override fun process(list: List<TaichiEventItem>): List<TaichiEventItem> {
        return list.filter { taichiEventItem -> validate(taichiEventItem.window, timeWindow) }
    }
    // A null or empty range means no restriction; otherwise [start, end] must be positive and contain timeWindow
    fun validate(timeWindowRange: List<Int>?, timeWindow: Int): Boolean {
        return when {
            timeWindowRange == null -> true
            timeWindowRange.isEmpty() -> true
            // Example: with timeWindow 5, [3, 10] passes, while [0, 10] (non-positive bound), [10,
            // 3] (reversed), [6, 9] (excludes 5) and any one- or three-element list fail.
            timeWindowRange.size == 2 && timeWindowRange[0] > 0 && timeWindowRange[1] > 0
                    && timeWindowRange[0] <= timeWindowRange[1] && timeWindowRange[0] <= timeWindow && timeWindowRange[1] >= timeWindow -> true
            else -> false
        }
    }
}
