package com.melteno.common.global.model.toprevenue

import java.math.BigDecimal
import java.util.Calendar

/**
 * 自定义数据类，用于封装日收益信息及计算出的周收益和月收益。
 *
 * @param dayRevenue 表示每天的收益数据，以键值对形式存储，键为时间戳的毫秒表示，值为对应的收益金额。
 */
data class RevenueData(
    val dayRevenue: Map<Long, Double> = mutableMapOf()
) {
    /**
     * 计算周收益的属性。根据日收益数据计算来自每一周的累计收益。
     */
    val weekRevenue: Map<Int, Double> get() = calculateWeekRevenue()

    /**
     * 计算月收益的属性。根据日收益数据计算来自每月的累计收益。
     */
    val monthRevenue: Map<Int, Double> get() = calculateMonthRevenue()

    /**
     * 计算每周收益的私有函数。
     * 遍历日收益数据，使用 [Calendar] 类获取每笔交易所在的周数，并将其添加到相应的周收益中。
     */
    private fun calculateWeekRevenue(): Map<Int, Double> {
        val weekRevenue = mutableMapOf<Int, Double>()
        // Uses the default time zone, so week and month buckets depend on the device zone.
        val calendar = Calendar.getInstance()
        dayRevenue.forEach { (day, revenue) ->
            calendar.timeInMillis = day
            // The week's year goes into the key (year * 100 + week), so weeks of different years
            // stay apart. A December day in week 1 or a January day in week 52 or 53 counts to the
            // week's own year.
            val week = calendar.get(Calendar.WEEK_OF_YEAR)
            val weekYear = calendar.get(Calendar.YEAR) + if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) 1
                else if (week >= 52 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) -1 else 0
            val weekOfYear = weekYear * 100 + week
            // Summing through decimal strings avoids float drift, e.g. 0.1 + 0.2 yields 0.3, not
            // 0.30000000000000004.
            val newRevenue = BigDecimal((weekRevenue[weekOfYear] ?: 0.0).toString()) + BigDecimal(revenue.toString())
            weekRevenue[weekOfYear] = newRevenue.toDouble()
        }
        return weekRevenue
    }

    /**
     * 计算每月收益的私有函数。
     * 遍历日收益数据，使用 [Calendar] 类获取每笔交易所在的月份，并将其添加到相应的月收益中。
     */
    private fun calculateMonthRevenue(): Map<Int, Double> {
        val monthRevenue = mutableMapOf<Int, Double>()
        val calendar = Calendar.getInstance()
        dayRevenue.forEach { (day, revenue) ->
            calendar.timeInMillis = day
            // Key is year*100 + month, since Calendar.MONTH is zero-based; Calendar.MONTH 0 in
            // year Y gives Y*100 + 1.
            val month = calendar.get(Calendar.YEAR) * 100 + (calendar.get(Calendar.MONTH) + 1)
            val newRevenue = BigDecimal((monthRevenue[month] ?: 0.0).toString()) + BigDecimal(revenue.toString())
            monthRevenue[month] = newRevenue.toDouble()
        }
        return monthRevenue
    }
}
