package com.melteno.eventusecase.usecase

import com.melteno.common.global.model.event.EventConfigItem
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.model.event.EventConfig
import com.melteno.data.event.EventRepository
import kotlinx.coroutines.flow.first

/**
 * The stored config items whose thresholds the statistics reach; they leave the stored config, so
 * each is reported once. An item applies up to its time window. A threshold of 0 is not set; a count
 * or amount is reached at or above it, a rank (sr, srx) at or under it.
 */
class GetMatchedEventUsecase(private val eventRepository: EventRepository) {
    suspend operator fun invoke(statisticsData: StatisticsData): Result<List<EventConfigItem>> = runCatching {
        // No stored config gives an empty list, not a failure.
        val items = eventRepository.getEventConfig().first()?.eventConfigItemList ?: return@runCatching emptyList()
        val matched = items.filter { statisticsData.reaches(it.toStatisticsData()) }
        // The store is written only when something matched, so a call with no match leaves it
        // untouched.
        if (matched.isNotEmpty()) {
            // Items are removed by equals(), so any duplicate of a matched item leaves with it.
            eventRepository.saveEventConfig(EventConfig(items.filterNot { it in matched }.toMutableList()))
        }
        matched
    }

    private fun StatisticsData.reaches(threshold: StatisticsData): Boolean {
        // For example, a minimum of 0 always passes, and a minimum of 5 needs a value of at least
        // 5.
        fun atLeast(value: Number, min: Number) = min.toDouble() <= 0.0 || value.toDouble() >= min.toDouble()
        // For example, a maximum of 10 passes ranks 1 to 10, while a null rank or rank 0 fails.
        fun rankWithin(rank: Int?, max: Int) = max <= 0 || (rank != null && rank in 1..max)
        // The time window compares the other way, so the current window must not exceed the
        // item's. Each day in the item's averageDayRank must be ranked within its bound, and an
        // empty map passes.
        return timeWindow <= threshold.timeWindow &&
            atLeast(ltv, threshold.ltv) && atLeast(gameDuration, threshold.gameDuration) &&
            atLeast(appOpenFrequency, threshold.appOpenFrequency) && atLeast(adCountNoBanner, threshold.adCountNoBanner) &&
            atLeast(adClicksNoBanner, threshold.adClicksNoBanner) && atLeast(victoryCount, threshold.victoryCount) &&
            atLeast(rewardAdCount, threshold.rewardAdCount) && atLeast(loginDay, threshold.loginDay) &&
            atLeast(advancedInterstitialRewardedAdCount, threshold.advancedInterstitialRewardedAdCount) &&
            atLeast(anyInterstitialAdCount, threshold.anyInterstitialAdCount) &&
            atLeast(mixedInterstitialAdCount, threshold.mixedInterstitialAdCount) &&
            atLeast(intermediateInterstitialRewardedAdCount, threshold.intermediateInterstitialRewardedAdCount) &&
            atLeast(absoluteRevenueMultiplier, threshold.absoluteRevenueMultiplier) &&
            atLeast(playerLevel, threshold.playerLevel) && rankWithin(day1TopRank, threshold.day1TopRank) &&
            threshold.averageDayRank.all { (day, rank) -> rankWithin(averageDayRank[day], rank) }
    }
}
