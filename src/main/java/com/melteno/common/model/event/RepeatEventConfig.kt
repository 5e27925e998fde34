package com.melteno.common.model.event

import com.melteno.common.global.model.statistics.StatisticsData

/**
 * 重复数据配置数据类
 * @property platform 目标平台
 * @property adjust Adjust的Token
 * @property aggregating 是否累加计算
 * @property repeatCount 最大上报次数，默认 Int.MAX_VALUE
 * @property conditions 上报条件列表
 */
data class RepeatEventConfig(
    val name: String = "",
    val platform: String = "",
    val adjust: String = "",
    val aggregating: Boolean = false,
    val repeatCount: Int = Int.MAX_VALUE,
    val conditions: List<RepeatCondition> = emptyList(),
    var statisticsData: StatisticsData? = null
) {
    // 验证单个条件
    private fun processCondition(condition: RepeatCondition, value: Double): Boolean {

        // 如果当前属性值与上次处理的值相同
        if (value == condition.previousValue) {
            // 跳过本次处理
            return false
        }

        // The value and the thresholds keep their fractions, so a revenue condition such as
        // ltv DIV 0.5 GE 1 is met from 0.5 on.
        val result =
            condition.operator.operation(value, condition.value)
        val finalResult =
            condition.comparison.operation(result, condition.operand)

        // previousValue changes only on success, so a value that failed may be checked again,
        // while a value that passed is skipped until the property changes.
        if (finalResult) {
            // 记录本次处理的值
            condition.previousValue = value
            return true
        } else {
            return false
        }
    }

    /**
     * With no conditions this always returns true; a non-positive or non-numeric property value
     * always returns false.
     */
    fun isConditionsSatisfied(statisticsData: StatisticsData): Boolean {
        // 数据类仅使用第一个条件

        val firstCondition = conditions.firstOrNull() ?: return true

        // 获取属性值
        return when (val attributeValue =
            statisticsData.getPropertyValue(firstCondition.type.propertyName)) {
            is Int -> if (attributeValue > 0) processCondition(
                firstCondition,
                attributeValue.toDouble()
            ) else false

            is Double -> if (attributeValue > 0) processCondition(
                firstCondition,
                attributeValue
            ) else false

            else -> false
        }
    }

    fun toEvent(): Event {
        return Event(name, platform, adjust, 100.0, true)
    }

    // 返回实际要上报的数据
    private fun getIncreasedData(statisticsData: StatisticsData): StatisticsData = statisticsData.let {
        // When a previous snapshot is stored, only the difference since it is reported, e.g.
        // current 10 minus stored 4 gives 6.
        this.statisticsData?.let { previousData ->
            it - previousData
        } ?: it // 如果没有 prevData，直接返回当前数据
    }

    /**
     * Without aggregating the data is passed through unchanged; this does not store the new
     * snapshot.
     */
    fun reportData(
        statisticsData: StatisticsData
    ): StatisticsData = if (aggregating) getIncreasedData(statisticsData) else statisticsData
}
