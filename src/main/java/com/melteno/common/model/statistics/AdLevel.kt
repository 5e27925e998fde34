package com.melteno.common.model.statistics

/** The grade of the cache group an ad came from. */
enum class AdLevel { HIGH, MEDIUM, LOW }
