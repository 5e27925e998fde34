/*
 * Keeps timing statistics in the statistics DataStore: the foreground game time with its unit, the
 * first and last launch timestamps, and a login day counter. The game time is exposed as a stream.
 * Launch times and login days are read once through first(), which takes the store's current
 * snapshot and stops collecting.
 */
package com.melteno.data.statistics.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Foreground time, launch times (epoch ms, 0 when unset) and login days (1 on the first day) in the
 * statistics DataStore.
 */
class TimeDataSource(private val dataStore: DataStore<Preferences>) {
    companion object {
        val GAME_TIME_KEY = intPreferencesKey("game_time")
        val GAME_TIME_UNIT_KEY = stringPreferencesKey("game_time_unit")
        val FIRST_LAUNCH_TIME_KEY = longPreferencesKey("first_launch_time")
        val LAST_LAUNCH_TIME_KEY = longPreferencesKey("last_launch_time")
        val LOGIN_DAYS_KEY = intPreferencesKey("login_days")
    }

    /**
     * The unit is stored by enum name and read back with valueOf. With nothing stored, this emits
     * (0, SECONDS).
     */
    fun getFrontTimeStream(): Flow<Pair<Int, TimeUnit>> = dataStore.data.map { prefs ->
        Pair(prefs[GAME_TIME_KEY] ?: 0, prefs[GAME_TIME_UNIT_KEY]?.let { TimeUnit.valueOf(it) } ?: TimeUnit.SECONDS)
    }

    /**
     * Time and unit are written in one edit, so a reader never sees a new time paired with the old
     * unit.
     */
    suspend fun saveGameTime(time: Int, timeUnit: TimeUnit) {
        dataStore.edit {
            it[GAME_TIME_KEY] = time
            it[GAME_TIME_UNIT_KEY] = timeUnit.name
        }
    }

    /**
     * 0 means no timestamp was saved yet.
     */
    suspend fun getLastLaunchTime(): Long = dataStore.data.first()[LAST_LAUNCH_TIME_KEY] ?: 0L

    suspend fun saveLastLaunchTime(timestamp: Long) {
        dataStore.edit { it[LAST_LAUNCH_TIME_KEY] = timestamp }
    }

    suspend fun getFirstLaunchTime(): Long = dataStore.data.first()[FIRST_LAUNCH_TIME_KEY] ?: 0L

    suspend fun saveFirstLaunchTime(timestamp: Long) {
        dataStore.edit { it[FIRST_LAUNCH_TIME_KEY] = timestamp }
    }

    suspend fun getLoginDays(): Int = dataStore.data.first()[LOGIN_DAYS_KEY] ?: 1

    suspend fun incrementLoginDays() {
        // Counting starts from 1: with nothing stored, the first call writes 2, then 3, and so on.
        dataStore.edit { it[LOGIN_DAYS_KEY] = (it[LOGIN_DAYS_KEY] ?: 1) + 1 }
    }
}
