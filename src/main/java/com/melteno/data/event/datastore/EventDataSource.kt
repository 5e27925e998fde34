/*
 * Keeps the event config and the repeat event config list, each as one Gson JSON string under its
 * own preferences key. Each getter maps the DataStore's data stream, so it emits again on any edit
 * of the store, including edits to the other key. Each save replaces the whole string in a single
 * edit.
 */
package com.melteno.data.event.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatEventConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The event config and the repeat event configs, stored as JSON in the event DataStore.
 */
class EventDataSource(private val dataStore: DataStore<Preferences>) {
    companion object {
        val EVENT_CONFIG_KEY = stringPreferencesKey("event_config")
        val REPEAT_EVENT_CONFIG_KEY = stringPreferencesKey("repeat_event_config")
    }

    private val gson = Gson()

    suspend fun saveEventConfig(eventConfig: EventConfig) {
        dataStore.edit { it[EVENT_CONFIG_KEY] = gson.toJson(eventConfig) }
    }

    /** Emits null while no config is stored. */
    fun getEventConfig(): Flow<EventConfig?> =
        dataStore.data.map { prefs -> prefs[EVENT_CONFIG_KEY]?.let { gson.fromJson(it, EventConfig::class.java) } }

    /**
     * Emits an empty list while nothing is stored, so collectors never see null.
     */
    fun getRepeatEventConfigList(): Flow<List<RepeatEventConfig>> =
        dataStore.data.map { prefs ->
            prefs[REPEAT_EVENT_CONFIG_KEY]?.let {
                // The anonymous TypeToken keeps the element type through erasure; with a plain
                // List class, Gson would build maps instead of RepeatEventConfig objects.
                gson.fromJson<List<RepeatEventConfig>>(it, object : TypeToken<List<RepeatEventConfig>>() {}.type)
            } ?: emptyList()
        }

    /**
     * Replaces the stored list as a whole, so callers must pass every config they want to keep.
     */
    suspend fun saveRepeatEventConfigList(list: List<RepeatEventConfig>) {
        dataStore.edit { it[REPEAT_EVENT_CONFIG_KEY] = gson.toJson(list) }
    }
}
