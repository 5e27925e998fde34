/*
 * Persists game counters (victories, player level, app opens), the revenue data and the average
 * day rank list in the statistics DataStore. Each is read as a Flow mapped from the store's data,
 * with a default when unset: 0, RevenueData() or an empty list. The top revenue model lives only
 * in memory, in a MutableStateFlow. Its raw text is written to and read from a named file under
 * filesDir.
 */
package com.melteno.data.statistics.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.global.model.statistics.AverageDayRank
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.common.model.toprevenue.RevenueData
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Game counters and revenue in the statistics DataStore; the top revenue config in memory, its
 * downloaded text in a file of the app's files dir.
 */
class StatisticsDataSource(private val dataStore: DataStore<Preferences>) {
    companion object {
        val VICTORY_COUNT_KEY = intPreferencesKey("victory_count")
        val PLAYER_LEVEL_KEY = intPreferencesKey("player_level")
        val APP_OPEN_COUNT_KEY = intPreferencesKey("app_open_count")
        val REVENUE_DATA_KEY = stringPreferencesKey("revenue_data")
        val AVERAGE_DAY_RANK_KEY = stringPreferencesKey("average_day_rank")
    }

    private val gson = Gson()
    /**
     * Not persisted: it starts as TopRevenue() in every process and holds only what setTopRevenue
     * last put in.
     */
    private val topRevenueState = MutableStateFlow(TopRevenue())

    /**
     * Empty list when nothing is stored; the TypeToken keeps the AverageDayRank element type
     * through erasure.
     */
    val averageDayRankList: Flow<List<AverageDayRank>> = dataStore.data.map { prefs ->
        prefs[AVERAGE_DAY_RANK_KEY]?.let {
            gson.fromJson<List<AverageDayRank>>(it, object : TypeToken<List<AverageDayRank>>() {}.type)
        } ?: emptyList()
    }

    suspend fun setAverageDayRankList(list: List<AverageDayRank>) {
        dataStore.edit { it[AVERAGE_DAY_RANK_KEY] = gson.toJson(list) }
    }

    /**
     * With nothing stored this emits a fresh RevenueData() rather than null.
     */
    val revenueData: Flow<RevenueData> = dataStore.data.map { prefs ->
        prefs[REVENUE_DATA_KEY]?.let { gson.fromJson(it, RevenueData::class.java) } ?: RevenueData()
    }

    /**
     * Overwrites the stored revenue data as a whole; nothing is merged.
     */
    suspend fun updateRevenueData(revenueData: RevenueData) {
        dataStore.edit { it[REVENUE_DATA_KEY] = gson.toJson(revenueData) }
    }

    val appOpenCount: Flow<Int> = dataStore.data.map { it[APP_OPEN_COUNT_KEY] ?: 0 }

    /**
     * The read and write share one edit, so concurrent calls don't lose a count; from unset, the
     * first call stores 1.
     */
    suspend fun increaseAppOpenCount() {
        dataStore.edit { it[APP_OPEN_COUNT_KEY] = (it[APP_OPEN_COUNT_KEY] ?: 0) + 1 }
    }

    val playerLevel: Flow<Int> = dataStore.data.map { it[PLAYER_LEVEL_KEY] ?: 0 }

    suspend fun setPlayerLevel(level: Int) {
        dataStore.edit { it[PLAYER_LEVEL_KEY] = level }
    }

    val victoryCount: Flow<Int> = dataStore.data.map { it[VICTORY_COUNT_KEY] ?: 0 }

    /**
     * Overwrites the count, unlike incrementVictoryCount, which adds 1 to the stored value (or to
     * 0 when unset).
     */
    suspend fun setVictoryCount(count: Int) {
        dataStore.edit { it[VICTORY_COUNT_KEY] = count }
    }

    suspend fun incrementVictoryCount() {
        dataStore.edit { it[VICTORY_COUNT_KEY] = (it[VICTORY_COUNT_KEY] ?: 0) + 1 }
    }

    /**
     * StateFlow keeps only the latest value, so a collector sees the current model at once.
     * Setting a value equal to the current one emits nothing.
     */
    val topRevenue: Flow<TopRevenue> = topRevenueState

    suspend fun setTopRevenue(topRevenue: TopRevenue) {
        topRevenueState.value = topRevenue
    }

    /**
     * writeText is blocking file I/O on the caller's dispatcher. It replaces any earlier file of
     * that name and writes UTF-8.
     */
    suspend fun saveTopRevenueJson(fileName: String, json: String, context: Context) {
        File(context.filesDir, fileName).writeText(json)
    }

    /** The saved text, or "" when nothing was saved. */
    suspend fun readTopRevenueJson(fileName: String, context: Context): String =
        File(context.filesDir, fileName).takeIf { it.exists() }?.readText() ?: ""
}
