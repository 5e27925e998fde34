package com.melteno.data.taichi.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The Taichi event list, stored as JSON in the GlobalTrack DataStore.
 */
class TaichiDataSource(private val dataStore: DataStore<Preferences>) {
    companion object {
        val TAICHI_EVENT_LIST_KEY = stringPreferencesKey("taichi_event_list")
    }

    private val gson = Gson()

    /** Emits null while no list is stored. */
    fun getTaichiEventList(): Flow<TaichiEventList?> =
        dataStore.data.map { prefs -> prefs[TAICHI_EVENT_LIST_KEY]?.let { gson.fromJson(it, TaichiEventList::class.java) } }

    suspend fun saveTaichiEventList(taichiEventList: TaichiEventList) {
        // This replaces the whole stored list.
        dataStore.edit { it[TAICHI_EVENT_LIST_KEY] = gson.toJson(taichiEventList) }
    }

    /** Puts the item in place of the stored one of the same event name, or adds it. */
    suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem) {
        // Read, replace and write run in one edit transaction, so concurrent saves keep each
        // other's items.
        dataStore.edit { prefs ->
            val items = prefs[TAICHI_EVENT_LIST_KEY]?.let { gson.fromJson(it, TaichiEventList::class.java) }?.taichiEventItemList ?: emptyList()
            // Items match by event_name only, and the saved item moves to the end, e.g. saving a
            // into [a, b] gives [b, a].
            prefs[TAICHI_EVENT_LIST_KEY] = gson.toJson(TaichiEventList(items.filterNot { it.event_name == taichiEventItem.event_name } + taichiEventItem))
        }
    }
}
