package com.melteno.common.model.event

import kotlin.math.truncate

/**
 * "Every N" style condition on one statistics property: comparison(operator(value of type, value),
 * operand), e.g. victoryCount MOD 5 EQ 0. previousValue is the last property value that passed.
 */
data class RepeatCondition(
    val type: RepeatConditionType = RepeatConditionType.VICTORY_COUNT,
    val operator: RepeatOperator = RepeatOperator.MOD,
    val value: Double = 1.0,
    val comparison: RepeatComparison = RepeatComparison.EQ,
    val operand: Double = 0.0,
    var previousValue: Double? = null
)

/** The StatisticsData property a condition reads. */
enum class RepeatConditionType(val propertyName: String) {
    /**
     * Each propertyName must match the name of the StatisticsData property it reads.
     */
    LTV("ltv"),
    GAME_DURATION("gameDuration"),
    APP_OPEN_FREQUENCY("appOpenFrequency"),
    AD_COUNT_NO_BANNER("adCountNoBanner"),
    AD_CLICKS_NO_BANNER("adClicksNoBanner"),
    VICTORY_COUNT("victoryCount"),
    REWARD_AD_COUNT("rewardAdCount"),
    LOGIN_DAY("loginDay"),
    PLAYER_LEVEL("playerLevel")
}

/** DIV counts the whole multiples of the threshold, e.g. 1.2 DIV 0.5 gives 2. */
enum class RepeatOperator(val operation: (Double, Double) -> Double) {
    /**
     * The defaults, victoryCount MOD 1.0 EQ 0.0, pass for every whole count. MOD also works on
     * fractions, e.g. 7.5 MOD 5 gives 2.5.
     */
    MOD({ a, b -> a % b }),
    DIV({ a, b -> truncate(a / b) })
}

enum class RepeatComparison(val operation: (Double, Double) -> Boolean) {
    EQ({ a, b -> a == b }),
    GE({ a, b -> a >= b }),
    LE({ a, b -> a <= b })
}
