package com.melteno.common.model.statistics

/**
 * The user's country; its name is the key of the country's entry in the top revenue config.
 */
enum class Country { CN, US, UNKNOWN }
