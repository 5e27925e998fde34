package com.melteno.common.global.model.toprevenue

/**
 * Unlike Day, top has no default and must always be supplied.
 */
data class Week(
    val user_cnt: Double,//用户数
    val payuser_cnt: Double,//付费用户数
    val aggr_user_cnt: Double = 0.0,//总用户数
    val aggr_payuser_cnt: Double = 0.0,//付费用户数
    val top: Map<String,Double>//营收
)
