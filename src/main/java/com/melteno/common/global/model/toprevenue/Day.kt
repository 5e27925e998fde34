package com.melteno.common.global.model.toprevenue

/**
 * Only the aggregate counts and top map have defaults; user_cnt and payuser_cnt are required.
 */
data class Day(
    val user_cnt:Double,//用户数
    val payuser_cnt:Double,//付费用户数
    val aggr_user_cnt: Double = 0.0,//总用户数
    val aggr_payuser_cnt: Double = 0.0,//付费用户数
    val top: Map<String,Double> = mapOf()//营收
)
