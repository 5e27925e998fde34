/*
 * Carries one set of play and ad statistics as a Parcelable data class and moves it through an
 * Android Bundle: toBundle writes every property under its own name, and fromBundle reads the same
 * keys back, with averageDayRank passed as map text. The minus operator subtracts another
 * instance's counters and ltv but keeps the state values of the left side. It computes ltv through
 * BigDecimal of each double's text, so 0.3 minus 0.1 gives 0.2 rather than 0.19999999999999998.
 * getPropertyValue and stateDict look up properties by name through Kotlin reflection, so they
 * need kotlin-reflect at runtime and pick up any property that is added or renamed.
 */
package com.melteno.common.global.model.statistics

import android.os.Bundle
import android.os.Parcelable
import java.math.BigDecimal
import kotlin.jvm.JvmStatic
import kotlin.reflect.full.memberProperties
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code from the primary constructor, so any new constructor
 * property is parcelled too, while Bundle transfer needs matching lines in toBundle and
 * fromBundle.
 */
@Parcelize
data class StatisticsData(
    val timeWindow: Int,      // 时间窗口
    val ltv: Double,          // ltv
    val gameDuration: Int,    // 游戏时长
    val appOpenFrequency: Int,// 游戏中启动的次数
    val adCountNoBanner: Int, // 无横幅 广告 >>>APP全局累计展示
    val adClicksNoBanner: Int,// 无横幅 广告 >>>APP全局累计点击
    val victoryCount: Int,    // 胜利次数
    val rewardAdCount: Int,   // 激励广告
    val loginDay: Int = 1,          // 登录天数
    val advancedInterstitialRewardedAdCount: Int,  // 高级插屏激励广告
    val anyInterstitialAdCount: Int,  // 任意一种 插屏
    val mixedInterstitialAdCount: Int,//  聚合 插屏
    val intermediateInterstitialRewardedAdCount: Int, // 中级插屏激励广告
    val day1TopRank: Int,     // 第一天收益Top
    val absoluteRevenueMultiplier: Double, // 绝对收益倍率
    val playerLevel:Int = 0,         // 玩家等级
    val averageDayRank: Map<Int, Int> = emptyMap(),//每日新增排行 平均值根据day值算
) : Parcelable {

    companion object {
        /**
         * JvmStatic lets Java callers write StatisticsData.fromBundle(bundle) without going
         * through Companion.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle?): StatisticsData? {
            // A null bundle gives null; any missing key reads as the Bundle default of 0 or 0.0,
            // so a missing loginDay becomes 0 instead of the constructor default of 1.
            return bundle?.let {
                val timeWindow = it.getInt("timeWindow")
                val ltv = it.getDouble("ltv")
                val gameDuration = it.getInt("gameDuration")
                val appOpenFrequency = it.getInt("appOpenFrequency")
                val adCountNoBanner = it.getInt("adCountNoBanner")
                val adClicksNoBanner = it.getInt("adClicksNoBanner")
                val victoryCount = it.getInt("victoryCount")
                val rewardAdCount = it.getInt("rewardAdCount")
                val loginDay = it.getInt("loginDay")
                val advancedInterstitialRewardedAdCount = it.getInt("advancedInterstitialRewardedAdCount")
                val anyInterstitialAdCount = it.getInt("anyInterstitialAdCount")
                val mixedInterstitialAdCount = it.getInt("mixedInterstitialAdCount")
                val intermediateInterstitialRewardedAdCount = it.getInt("intermediateInterstitialRewardedAdCount")
                val day1TopRank = it.getInt("day1TopRank")
                val absoluteRevenueMultiplier = it.getDouble("absoluteRevenueMultiplier")
                val playerLevel = it.getInt("playerLevel")

                // averageDayRank is read back from the text form toBundle writes, e.g. "{1=5, 2=3}";
                // an absent key gives an empty map.
                val averageDayRank = it.getString("averageDayRank")?.removeSurrounding("{", "}")?.split(", ")
                    ?.filter { entry -> entry.isNotEmpty() }
                    ?.associate { entry -> entry.substringBefore('=').toInt() to entry.substringAfter('=').toInt() } ?: emptyMap()

                // Named arguments keep each value tied to its property, so reordering constructor
                // parameters cannot mix up fields of the same type.
                StatisticsData(
                    timeWindow = timeWindow,
                    ltv = ltv,
                    gameDuration = gameDuration,
                    appOpenFrequency = appOpenFrequency,
                    adCountNoBanner = adCountNoBanner,
                    adClicksNoBanner = adClicksNoBanner,
                    victoryCount = victoryCount,
                    rewardAdCount = rewardAdCount,
                    loginDay = loginDay,
                    advancedInterstitialRewardedAdCount = advancedInterstitialRewardedAdCount,
                    anyInterstitialAdCount = anyInterstitialAdCount,
                    mixedInterstitialAdCount = mixedInterstitialAdCount,
                    intermediateInterstitialRewardedAdCount = intermediateInterstitialRewardedAdCount,
                    day1TopRank = day1TopRank,
                    absoluteRevenueMultiplier = absoluteRevenueMultiplier,
                    playerLevel = playerLevel,
                    averageDayRank = averageDayRank
                )
            }
        }
    }

    /** The value (Int or Double) of the property of that name, or null when there is none. */
    fun getPropertyValue(propertyName: String): Any? =
        StatisticsData::class.memberProperties.firstOrNull { it.name == propertyName }?.get(this)

    /** Every Int property by name: the state sent along with an event. */
    val stateDict: HashMap<String, Int>
        get() = StatisticsData::class.memberProperties.filter { it.returnType.classifier == Int::class }
            .associateTo(HashMap()) { it.name to it.get(this) as Int }

    /**
     * The counters since other: counts and revenue are subtracted, while the values that tell a state
     * (time window, login day, level, ranks, multiplier) are this one's.
     */
    operator fun minus(other: StatisticsData): StatisticsData = copy(
        ltv = (BigDecimal(ltv.toString()) - BigDecimal(other.ltv.toString())).toDouble(),
        gameDuration = gameDuration - other.gameDuration,
        appOpenFrequency = appOpenFrequency - other.appOpenFrequency,
        adCountNoBanner = adCountNoBanner - other.adCountNoBanner,
        adClicksNoBanner = adClicksNoBanner - other.adClicksNoBanner,
        victoryCount = victoryCount - other.victoryCount,
        rewardAdCount = rewardAdCount - other.rewardAdCount,
        advancedInterstitialRewardedAdCount = advancedInterstitialRewardedAdCount - other.advancedInterstitialRewardedAdCount,
        anyInterstitialAdCount = anyInterstitialAdCount - other.anyInterstitialAdCount,
        mixedInterstitialAdCount = mixedInterstitialAdCount - other.mixedInterstitialAdCount,
        intermediateInterstitialRewardedAdCount = intermediateInterstitialRewardedAdCount - other.intermediateInterstitialRewardedAdCount
    )

    /**
     * The key strings here must stay identical to those in fromBundle; a renamed key silently
     * reads back as 0.
     */
    fun toBundle(): Bundle {
        // Each call builds a new Bundle, so callers may change the result without affecting this
        // object.
        val bundle = Bundle()
        bundle.putInt("timeWindow", timeWindow)
        bundle.putDouble("ltv", ltv)
        bundle.putInt("gameDuration", gameDuration)
        bundle.putInt("appOpenFrequency", appOpenFrequency)
        bundle.putInt("adCountNoBanner", adCountNoBanner)
        bundle.putInt("adClicksNoBanner", adClicksNoBanner)
        bundle.putInt("victoryCount", victoryCount)
        bundle.putInt("rewardAdCount", rewardAdCount)
        bundle.putInt("loginDay", loginDay)
        bundle.putInt(
            "advancedInterstitialRewardedAdCount",
            advancedInterstitialRewardedAdCount
        )
        bundle.putInt("anyInterstitialAdCount", anyInterstitialAdCount)
        bundle.putInt("mixedInterstitialAdCount", mixedInterstitialAdCount)
        bundle.putInt(
            "intermediateInterstitialRewardedAdCount",
            intermediateInterstitialRewardedAdCount
        )
        bundle.putInt("day1TopRank", day1TopRank)
        bundle.putDouble("absoluteRevenueMultiplier", absoluteRevenueMultiplier)
        // playerLevel reads back as 0 when absent, which matches its constructor default, unlike
        // loginDay.
        bundle.putInt("playerLevel", playerLevel)
        // averageDayRank以字符串形式写入
        bundle.putString("averageDayRank", HashMap(averageDayRank).toString())
        return bundle
    }
}
