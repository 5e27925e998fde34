/*
 * Holds one event configuration entry whose fields are mostly numbers encoded as strings, and
 * converts it into either an Event for a given time window or a StatisticsData record. Parsing is
 * lenient: a null or unparsable field falls back to a default value instead of throwing.
 */
package com.melteno.common.global.model.event

import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.model.event.Event

data class EventConfigItem constructor(
    val a: String,
    val ca: String,
    val event: String = "",
    val event_adjust: String,
    val ga: String,
    val jr: String?,
    val l: String,
    val mf: String,
    val mr: String,
    val pc: String?,
    val platform: String = "",
    val probability: Array<Double> = arrayOf(), // 对应时间段序列的概率
    val r: String,
    val rf: String,
    val sc: String?,
    val sr: String,
    val window: Int = 1, // 时间段
    val yx: String,
    val za: String,
    val dj: String,
    val srx: Array<Int?>? = arrayOf()
) {
    /**
     * timeWindow is 1-based, so window 1 reads probability[0]; getOrNull yields null for an index
     * beyond the array or below zero, giving a 100.0 ratio, e.g. probability [50.0, 20.0] with
     * timeWindow 3 reports 100.0.
     */
    fun toEvent(timeWindow: Int): Event {
        val index = timeWindow - 1
        val windowProbability: Double = probability.getOrNull(index) ?: 100.0
        return Event(
            event,
            platform = platform,
            adjust = event_adjust,
            reportRatio = windowProbability
        )
    }
    fun toStatisticsData(): StatisticsData {
        // Nullable fields use ?. so both null and unparsable text become 0 or 0.0.
        val ltv = jr?.toDoubleOrNull() ?:0.0
        val gameDuration = sc?.toIntOrNull() ?:0
        val appOpenFrequency = pc?.toIntOrNull() ?:0
        val adCountNoBanner = a.toIntOrNull() ?:0
        val adClicksNoBanner = ca.toIntOrNull() ?:0
        val victoryCount = yx.toIntOrNull() ?:0
        val rewardAdCount = r.toIntOrNull() ?:0
        // Unlike the other numeric fields, an unparsable login day defaults to 1 rather than 0.
        val loginDay = l.toIntOrNull() ?: 1
        val advancedInterstitialRewardedAdCount = ga.toIntOrNull() ?:0
        val anyInterstitialAdCount = rf.toIntOrNull() ?:0
        val mixedInterstitialAdCount = mf.toIntOrNull() ?:0
        val intermediateInterstitialRewardedAdCount = za.toIntOrNull() ?:0
        val day1TopRank = sr.toIntOrNull() ?:0
        val absoluteRevenueMultiplier = mr.toDoubleOrNull() ?:0.0
        val playerLevel = dj.toIntOrNull() ?:0
        val keyPair = srx
        // a two-element srx array becomes a single key/value pair
        val averageDayRank = if (keyPair != null && keyPair.size == 2 && keyPair[0] != null && keyPair[1] != null){
            mapOf(keyPair[0]!! to keyPair[1]!!)
        }else{
            emptyMap()
        }
        // Arguments are positional, so their order must match the StatisticsData constructor
        // exactly; window is passed through unparsed.
        return StatisticsData(
            window,
            ltv,
            gameDuration,
            appOpenFrequency,
            adCountNoBanner,
            adClicksNoBanner,
            victoryCount,
            rewardAdCount,
            loginDay,
            advancedInterstitialRewardedAdCount,
            anyInterstitialAdCount,
            mixedInterstitialAdCount,
            intermediateInterstitialRewardedAdCount,
            day1TopRank,
            absoluteRevenueMultiplier,
            playerLevel,
            averageDayRank
        )
    }
}
