/*
 * Groups Day and Week maps, Arpu and DauRevenue; every part defaults to null.
 */
package com.melteno.common.global.model.toprevenue

data class Country(
    val days: Map<String, Day>? = null,
    val arpu: Arpu? = null,
    val weeks: Map<String, Week>? = null,
    val dauRevenue: DauRevenue? = null,
)
