/*
 * Aggregated user counts and a revenue map, defaulting to zero and empty.
 */
package com.melteno.common.global.model.toprevenue

data class DauRevenue(
    val aggr_user_cnt: Double = 0.0,//总用户数
    val aggr_payuser_cnt: Double = 0.0,//付费用户数
    val aggr_top: Map<String, Double> = mapOf()//营收
)
