/*
 * Counts ad views and clicks per ad type and level. Each count set is one JSON object keyed
 * TYPE_LEVEL, which parseAsAdStatistics turns into a map keyed by (type, level) pairs. Each record
 * call reads, bumps and rewrites the whole object inside one DataStore edit. DataStore runs these
 * edits one after another, so two records at once both land.
 */
package com.melteno.data.statistics.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Ad views and clicks per type and level, each stored as a JSON object such as
 * {"INTERSTITIAL_HIGH": 3} in the statistics DataStore.
 */
class AdStatisticsDataSource(private val dataStore: DataStore<Preferences>) {
    companion object {
        val AD_VIEW_KEY = stringPreferencesKey("ad_view")
        val AD_CLICK_KEY = stringPreferencesKey("ad_click")
    }

    private val gson = Gson()

    /**
     * Each stream emits the whole map again on any edit of the store, even one to the other key.
     */
    val adViews: Flow<Map<Pair<AdType, AdLevel>, Int>> = counts(AD_VIEW_KEY)
    val adClicks: Flow<Map<Pair<AdType, AdLevel>, Int>> = counts(AD_CLICK_KEY)

    suspend fun recordAdView(adType: AdType, adLevel: AdLevel) = increment(AD_VIEW_KEY, adType, adLevel)

    suspend fun recordAdClick(adType: AdType, adLevel: AdLevel) = increment(AD_CLICK_KEY, adType, adLevel)

    /**
     * Needs enum names free of '_', because the key is cut at every '_' and only parts 0 and 1 are
     * used. For example, "INTERSTITIAL_HIGH" gives (INTERSTITIAL, HIGH). A name that neither enum
     * has makes valueOf throw IllegalArgumentException.
     */
    fun parseAsAdStatistics(json: String): Map<Pair<AdType, AdLevel>, Int> =
        gson.fromJson<Map<String, Int>>(json, object : TypeToken<Map<String, Int>>() {}.type).orEmpty()
            .mapKeys { (key, _) -> key.split("_").let { AdType.valueOf(it[0]) to AdLevel.valueOf(it[1]) } }

    /**
     * The catch sits before map, so it only sees failures reading the store, not exceptions thrown
     * while parsing.
     */
    private fun counts(key: Preferences.Key<String>): Flow<Map<Pair<AdType, AdLevel>, Int>> =
        dataStore.data.catch { AdViewCountFallback()(this, it) }
            .map { prefs -> prefs[key]?.let(::parseAsAdStatistics).orEmpty() }

    /**
     * Example: with {"INTERSTITIAL_HIGH":3} stored, recording INTERSTITIAL/HIGH writes
     * {"INTERSTITIAL_HIGH":4}. A pair not yet present starts at 1. Keys are rebuilt as TYPE_LEVEL,
     * the same form parseAsAdStatistics reads.
     */
    private suspend fun increment(key: Preferences.Key<String>, adType: AdType, adLevel: AdLevel) {
        dataStore.edit { prefs ->
            val counts = prefs[key]?.let(::parseAsAdStatistics).orEmpty().toMutableMap()
            counts[adType to adLevel] = (counts[adType to adLevel] ?: 0) + 1
            prefs[key] = gson.toJson(counts.mapKeys { (pair, _) -> "${pair.first.name}_${pair.second.name}" })
        }
    }
}
