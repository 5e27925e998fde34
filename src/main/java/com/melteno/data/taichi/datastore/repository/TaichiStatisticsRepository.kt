/*
 * Accumulates Taichi statistics in the GlobalTrack DataStore. Each update reads the current total
 * and writes the sum in one edit, so concurrent updates run one after another and none is lost.
 * Both streams emit 0 until something is stored.
 */
package com.melteno.data.taichi.datastore.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The Taichi statistics in the GlobalTrack DataStore: the total ad revenue (USD) and the foreground
 * minutes.
 */
class TaichiStatisticsRepository(private val dataStore: DataStore<Preferences>) {
    companion object {
        val REVENUE_KEY = doublePreferencesKey("taichi_revenue")
        val FOREGROUND_MINUTES_KEY = intPreferencesKey("taichi_foreground_minutes")
    }

    val revenue: Flow<Double> = dataStore.data.map { it[REVENUE_KEY] ?: 0.0 }

    val foregroundMinutes: Flow<Int> = dataStore.data.map { it[FOREGROUND_MINUTES_KEY] ?: 0 }

    /** Adds through decimal strings, so 0.1 + 0.2 stores 0.3. */
    suspend fun updateRevenue(newRevenue: Double) {
        dataStore.edit {
            // Double.toString gives the shortest decimal form, so BigDecimal sees 0.1 rather than
            // its binary expansion. NaN or infinite input makes the BigDecimal constructor throw
            // NumberFormatException, and the edit fails.
            it[REVENUE_KEY] = (BigDecimal((it[REVENUE_KEY] ?: 0.0).toString()) + BigDecimal(newRevenue.toString())).toDouble()
        }
    }

    suspend fun updateTime(minutes: Int) {
        // Example: 90 stored plus 15 stores 105. The value is added as given, with no check of its
        // sign.
        dataStore.edit { it[FOREGROUND_MINUTES_KEY] = (it[FOREGROUND_MINUTES_KEY] ?: 0) + minutes }
    }
}
