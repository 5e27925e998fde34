/*
 * Holds a numeric value together with the currency string it is in.
 */
package com.melteno.common.global.model.toprevenue

data class Arpu(
    val value: Double,
    val currency: String,
)
