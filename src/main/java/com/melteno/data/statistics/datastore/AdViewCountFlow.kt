/*
 * Exposes an ad-view count as a Flow<Int>. Each collect subscribes to the upstream Preferences
 * flow through an AdViewCountCollector, so every upstream snapshot becomes one emitted count for
 * the fixed type and level filters.
 */
package com.melteno.data.statistics.datastore

import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdViewCountFlow(
    private val upstream: Flow<Preferences>,
    private val source: AdStatisticsDataSource,
    private val adType: AdType?,
    private val adLevel: AdLevel?,
) : Flow<Int> {
    override suspend fun collect(
        collector: FlowCollector<Int>,
    ) {
        upstream.collect(
            AdViewCountCollector(
                downstream = collector,
                source = source,
                adType = adType,
                adLevel = adLevel,
            ),
        )
    }
}
