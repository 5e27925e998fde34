/*
 * The ad format of an ad: banner, interstitial or rewarded.
 */
package com.melteno.common.model.statistics

enum class AdType { BANNER, INTERSTITIAL, REWARDED }
