/*
 * Holds one country's revenue data as string-keyed day and week maps plus ARPU and DAU revenue,
 * each optional and null by default.
 */
package com.melteno.common.model.toprevenue

import com.melteno.common.global.model.toprevenue.Arpu
import com.melteno.common.global.model.toprevenue.DauRevenue
import com.melteno.common.global.model.toprevenue.Day
import com.melteno.common.global.model.toprevenue.Week

data class Country(
    val days: Map<String, Day>? = null,
    val arpu: Arpu? = null,
    val weeks: Map<String, Week>? = null,
    val dauRevenue: DauRevenue? = null,
)
