package com.melteno.common.model.event

/**
 * "Every N" style condition on one statistics property: comparison(operator(value of type, value),
 * operand), e.g. victoryCount MOD 5 EQ 0. previousValue is the last property value that passed.
 */
data class RepeatCondition(
    val type: RepeatConditionType = RepeatConditionType.VICTORY_COUNT,
    val operator: RepeatOperator = RepeatOperator.MOD,
    val value: Int = 1,
    val comparison: RepeatComparison = RepeatComparison.EQ,
    val operand: Int = 0,
    var previousValue: Double? = null
)

/** The StatisticsData property a condition reads. */
enum class RepeatConditionType(val propertyName: String) {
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

enum class RepeatOperator(val operation: (Int, Int) -> Int) {
    MOD({ a, b -> a % b }),
    DIV({ a, b -> a / b })
}

enum class RepeatComparison(val operation: (Int, Int) -> Boolean) {
    EQ({ a, b -> a == b }),
    GE({ a, b -> a >= b }),
    LE({ a, b -> a <= b })
}
