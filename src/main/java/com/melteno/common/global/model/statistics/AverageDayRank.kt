/*
 * Holds a day number with its list of income rank values; toString prints both in the data-class
 * form.
 */
package com.melteno.common.global.model.statistics

/**
 * 每日排行数据
 */

data class AverageDayRank(
    val day: Int,          // 天数
    val incomeRankData: List<Int>, // 具体的收益数据
) {
    // 重写toString方法
    override fun toString(): String {
        return "AverageDayRank(" +
                "day=$day, " +
                "incomeRankData=$incomeRankData" +
                ")"
    }
}
