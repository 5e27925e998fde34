/*
 * Maps string keys to Country entries, with an empty map by default.
 */
package com.melteno.common.global.model.toprevenue

data class TopRevenue(
    val country: Map<String, Country> = mapOf()
)
