/*
 * Maps each Preferences snapshot to one view count for the downstream collector. The JSON under
 * the ad-view key is parsed into counts keyed by type-and-level pairs, and a null type or level
 * matches any value.
 */
package com.melteno.data.statistics.datastore

import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdViewCountCollector(
    private val downstream: FlowCollector<Int>,
    private val source: AdStatisticsDataSource,
    private val adType: AdType?,
    private val adLevel: AdLevel?,
) : FlowCollector<Preferences> {
    override suspend fun emit(
        value: Preferences,
    ) {
        val json = value[AdStatisticsDataSource.AD_VIEW_KEY]
        // A missing key yields an empty map, so every branch below emits 0.
        val results = json?.let(source::parseAsAdStatistics).orEmpty()
        downstream.emit(
            when {
                // With both filters set, this is a direct pair lookup, and an absent pair counts
                // as 0.
                adType != null && adLevel != null -> results[adType to adLevel] ?: 0
                adType == null && adLevel == null -> results.values.sum()
                else -> results
                    .filter { (key, _) ->
                        (adType == null || key.first == adType) &&
                                (adLevel == null || key.second == adLevel)
                    }
                    .values
                    .sum()
            },
        )
    }
}
