package com.melteno.common.model.toprevenue

import java.math.BigDecimal
import java.util.Calendar

data class RevenueData(
    val dayRevenue: MutableMap<Int, Double> = mutableMapOf(), // 每天的收入，key是时间戳（秒），value是收入
    val timeWindowRevenue: MutableMap<Int, Double> = mutableMapOf(), // 时间窗口的收入，key是时间戳，value是收入
) {
    /**
     * Recomputed on every read, so it follows later changes to dayRevenue.
     */
    val weekRevenue: Map<Int, Double>
        get() = calculateWeekRevenue()

    val monthRevenue: Map<Int, Double>
        get() = calculateMonthRevenue()

    // 计算每周的收入
    private fun calculateWeekRevenue(): Map<Int, Double> {
        val weekRevenue = mutableMapOf<Int, Double>()
        // Uses the device's default time zone and locale, so week and month boundaries depend on
        // them.
        val calendar = Calendar.getInstance()

        // Keys are the week's year * 100 + week number, so the same week of different years stays
        // apart. An Int timestamp holds seconds (milliseconds of current dates overflow an Int).
        dayRevenue.forEach { (timestamp, revenue) ->
            calendar.timeInMillis = timestamp * 1000L
            val week = calendar[Calendar.WEEK_OF_YEAR]
            // A December day in week 1 or a January day in week 52 or 53 counts to the week's own year.
            val weekYear = calendar[Calendar.YEAR] + if (week == 1 && calendar[Calendar.MONTH] == Calendar.DECEMBER) 1
                else if (week >= 52 && calendar[Calendar.MONTH] == Calendar.JANUARY) -1 else 0
            val weekOfYear = weekYear * 100 + week
            // Summing via BigDecimal of decimal strings avoids binary drift: 0.1 + 0.2 gives 0.3,
            // not 0.30000000000000004.
            val currentRevenue = BigDecimal((weekRevenue[weekOfYear] ?: 0.0).toString())
            val additionalRevenue = BigDecimal(revenue.toString())
            val totalRevenue = currentRevenue + additionalRevenue
            weekRevenue[weekOfYear] = totalRevenue.toDouble()
        }

        return weekRevenue
    }

    // 计算每月的收入
    private fun calculateMonthRevenue(): Map<Int, Double> {
        val monthRevenue = mutableMapOf<Int, Double>()
        val calendar = Calendar.getInstance()

        dayRevenue.forEach { (timestamp, revenue) ->
            calendar.timeInMillis = timestamp * 1000L
            val year = calendar[Calendar.YEAR]
            // Calendar.MONTH is zero-based, so January reads 0 before the +1.
            val month = calendar[Calendar.MONTH] + 1
            val yearMonthKey = year * 100 + month  // 生成年月键（比如，202310代表2023年10月）
            val currentRevenue = BigDecimal((monthRevenue[yearMonthKey] ?: 0.0).toString())
            val additionalRevenue = BigDecimal(revenue.toString())
            val totalRevenue = currentRevenue + additionalRevenue
            monthRevenue[yearMonthKey] = totalRevenue.toDouble()
        }

        return monthRevenue
    }

}
