/*
 * Derives StatisticsData snapshots for one country from stored revenue, play time, launches, ads,
 * victories, level and ranks, and provides timeWindowOf, which the Taichi matching also uses.
 * timeWindowOf counts whole days since the first launch: 36 hours after it gives 36 / 24 = 1 by
 * integer division, so window 2; a first launch time of zero or less, or a clock earlier than it,
 * gives window 1. The use case combines nine flows and maps each combined set of values to one
 * snapshot.
 */
package com.melteno.statistics.usecase.reyun

import android.content.Context
import com.melteno.common.global.model.statistics.AverageDayRank
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.Country
import com.melteno.common.model.toprevenue.RevenueData
import com.melteno.data.statistics.datastore.AdStatisticsDataSource
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.game.GetGameDurationUsecase
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** The time window a moment falls in: 1 on the day of the first launch, 2 the day after, and so on. */
internal fun timeWindowOf(firstLaunchTime: Long, now: Long): Int =
    if (firstLaunchTime <= 0L) 1 else ((now - firstLaunchTime).coerceAtLeast(0L) / TimeUnit.DAYS.toMillis(1)).toInt() + 1

/**
 * One StatisticsData each time a stored figure changes. Ad counts leave banners out: "advanced" and
 * "intermediate" are the high and medium grade full-screen views, "mixed" counts interstitials once a
 * high grade view was seen. The ranks and the revenue multiplier use the country's top revenue entry.
 */
class GetStatisticsDataUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val adStatisticsDataSource: AdStatisticsDataSource,
    private val getGameDurationUsecase: GetGameDurationUsecase,
    private val context: Context
) {
    /**
     * The nine-flow combine hands values over as an untyped array in argument order, hence the
     * casts; nothing is emitted until each flow has emitted at least once.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(country: Country): Flow<StatisticsData> = combine(
        gameStatisticsRepository.getRevenueData(),
        getGameDurationUsecase(),
        gameStatisticsRepository.getAppOpenCount(),
        adStatisticsDataSource.adViews,
        adStatisticsDataSource.adClicks,
        gameStatisticsRepository.getVictoryCount(),
        gameStatisticsRepository.getPlayerLevel(),
        gameStatisticsRepository.getAverageDayRankList(),
        gameStatisticsRepository.getTopRevenue(context.packageName)
    ) { values ->
        val revenue = values[0] as RevenueData
        val views = values[3] as Map<Pair<AdType, AdLevel>, Int>
        val clicks = values[4] as Map<Pair<AdType, AdLevel>, Int>
        // Sums counts over keys matching the optional level and type, always leaving out banners.
        // Example: views {(INTERSTITIAL, HIGH)=3, (REWARDED, MEDIUM)=2, (BANNER, HIGH)=5} give
        // count() = 5 and count(AdLevel.HIGH) = 3.
        fun Map<Pair<AdType, AdLevel>, Int>.count(level: AdLevel? = null, type: AdType? = null) =
            filterKeys { it.first != AdType.BANNER && (level == null || it.second == level) && (type == null || it.first == type) }.values.sum()
        // Adds the daily revenues as decimals from their string forms, so 0.1 and 0.2 sum to
        // exactly 0.3 instead of 0.30000000000000004; with no days the lifetime value is 0.0.
        val ltv = revenue.dayRevenue.values.fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.toString()) }.toDouble()
        // A country missing from the top revenue data, or without an ARPU value, gives 0.0, which
        // makes the revenue multiplier 0.
        val arpu = (values[8] as TopRevenue).country[country.name]?.arpu?.value ?: 0.0
        // Days with an empty rank list are dropped, and each remaining day maps to its smallest
        // rank; day 1 absent gives day1TopRank 0.
        val ranks = (values[7] as List<AverageDayRank>).filter { it.incomeRankData.isNotEmpty() }
            .associate { it.day to it.incomeRankData.min() }
        // Reused below, since mixed interstitials count only once a high grade view exists.
        val advanced = views.count(AdLevel.HIGH)
        // The time window and login days are read directly at each emission rather than observed,
        // so a change to them alone emits nothing; an emission equal to the previous one is
        // dropped.
        StatisticsData(
            timeWindow = timeWindowOf(timeStatisticsRepository.getFirstLaunchTime(), System.currentTimeMillis()),
            ltv = ltv,
            gameDuration = values[1] as Int,
            appOpenFrequency = values[2] as Int,
            adCountNoBanner = views.count(),
            adClicksNoBanner = clicks.count(),
            victoryCount = values[5] as Int,
            rewardAdCount = views.count(type = AdType.REWARDED),
            loginDay = timeStatisticsRepository.getLoginDays(),
            advancedInterstitialRewardedAdCount = advanced,
            anyInterstitialAdCount = views.count(type = AdType.INTERSTITIAL),
            mixedInterstitialAdCount = if (advanced > 0) views.count(type = AdType.INTERSTITIAL) else 0,
            intermediateInterstitialRewardedAdCount = views.count(AdLevel.MEDIUM),
            day1TopRank = ranks[1] ?: 0,
            absoluteRevenueMultiplier = if (arpu > 0) ltv / arpu else 0.0,
            playerLevel = values[6] as Int,
            averageDayRank = ranks
        )
    }.distinctUntilChanged()
}
