package com.melteno.globaltrack.usecase.taichi

import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.domain.globaltrack.matcher.RevenueProcessor
import com.melteno.domain.globaltrack.matcher.TimeWindowProcessor
import com.melteno.statistics.usecase.reyun.timeWindowOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Once the Taichi list is loaded, each change of the list or the revenue matches the stored items:
 * those of the current time window (1 on the day of the first init, 2 the day after, ...) whose
 * value the revenue reaches go to the listener together, and leave the stored list, so each is sent
 * once. Each call adds another collector.
 */
class SetTaichiEventListenerUsecase(
    private val taichiEventRepository: TaichiEventRepository,
    private val taichiStatisticsRepository: TaichiStatisticsRepository,
    private val coroutineScope: CoroutineScope,
) {
    operator fun invoke(taichiEventListener: TaichiEventListener, firstInitTime: Long) {
        coroutineScope.launch {
            // The list only triggers; its value is dropped, and combine emits nothing until the
            // revenue has a value too.
            taichiEventRepository.getUpdatedTaichiEventList()
                .combine(taichiStatisticsRepository.revenue) { _, revenue -> revenue }
                .collect { revenue ->
                    runCatching {
                        // Read anew: the combined list may predate the last save.
                        val items = taichiEventRepository.getTaichiEventList().first()?.taichiEventItemList.orEmpty()
                        // Taken at each emission, so a new day takes effect only at the next list
                        // or revenue change.
                        val timeWindow = timeWindowOf(firstInitTime, System.currentTimeMillis())
                        // Each processor filters what the previous one kept: the time window
                        // first, then the revenue.
                        val reached = listOf(TimeWindowProcessor(timeWindow), RevenueProcessor(revenue))
                            .fold(items) { list, processor -> processor.process(list) }
                        if (reached.isNotEmpty()) {
                            // Subtracting a set removes every item equal to a reached one,
                            // duplicates included.
                            taichiEventRepository.saveTaichiEventList(TaichiEventList(items - reached.toSet()))
                        }
                        // The listener hears of the items only after the save returned; a throw
                        // anywhere goes to onError instead.
                        reached
                    }.onSuccess { reached ->
                        if (reached.isNotEmpty()) taichiEventListener.onSuccess(reached)
                    }.onFailure { taichiEventListener.onError(it) }
                }
        }
    }
}
