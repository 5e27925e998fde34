package com.melteno.common.model.toprevenue

/**
 * All sections default to null, so any may be absent.
 */
data class Country(
    val days: Map<String, Day>? = null,
    val arpu: Arpu? = null,
    val weeks: Map<String, Week>? = null,
    val dauRevenue: DauRevenue? = null,
)
