/*
 * Provides event lists from the data source, saves them, and fetches a remote JSON config for a
 * package. A boolean state flow links these parts: each save sets it to true, and
 * getUpdatedTaichiEventList relays stored lists only while it is true. The remote fetch parses a
 * JSON array into items. It keeps only the objects whose keys all match fields of TaichiEventItem.
 */
package com.melteno.data.taichi.datastore.repository

import android.util.Log
import com.melteno.common.global.model.event.EmptyStringToNullDeserializer
import com.melteno.common.global.model.json.JsonFetcher
import com.melteno.data.taichi.datastore.TaichiDataSource
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest

class TaichiEventRepositoryImpl(
    private val taichiDataSource: TaichiDataSource,
    private val jsonFetcher: JsonFetcher,
    private val baseUrl: String
): TaichiEventRepository {
    companion object {
        const val TAG = "GlobalTrack"
    }
    /**
     * Starts false, so getUpdatedTaichiEventList emits nothing until a save or
     * setDataUpdated(true).
     */
    private val updatedState = MutableStateFlow(false)
    override fun getTaichiEventList(): Flow<TaichiEventList?> = taichiDataSource.getTaichiEventList()

    override fun getUpdatedTaichiEventList(): Flow<TaichiEventList> {
        return try {
            // transformLatest cancels the running inner collection whenever the flag changes, so
            // setting false stops relaying and setting true again re-subscribes to the store.
            updatedState.transformLatest { dataUpdated ->
                if (dataUpdated) {
                    // Null lists from the store are dropped, which keeps the returned flow
                    // non-null.
                    emitAll(taichiDataSource.getTaichiEventList().filterNotNull())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getUpdatedTaichiEventList: ", e)
            emptyFlow()
        }
    }
    override suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem) {
        taichiDataSource.saveTaichiEventItem(taichiEventItem)
        // Runs after the save finishes. If the flag is already true, the StateFlow does not
        // re-emit an equal value, so the existing inner collection keeps running.
        setDataUpdated(true)
    }

    override suspend fun saveTaichiEventList(eventList: TaichiEventList) {
        taichiDataSource.saveTaichiEventList(eventList)
        setDataUpdated(true)
    }

    override suspend fun getTaichiEventListFromUrl(packageName: String): TaichiEventList? {
        // baseUrl is concatenated directly, so it must carry its own trailing separator; a base
        // ending in "/" with package "p" gives ".../p.json".
        val configJsonUrl = "$baseUrl$packageName.json"
        try {
            val jsonString = jsonFetcher.fetchJsonFromUrl(configJsonUrl)
            // Registered for boxed Double, so nullable Double fields of the item go through this
            // deserializer.
            val gson =
                GsonBuilder().registerTypeAdapter(
                    Double::class.javaObjectType,
                    EmptyStringToNullDeserializer()
                ).create()
            // An empty body counts as having no config and returns null before parsing.
            if (jsonString.isEmpty()) {
                Log.d(TAG, "getTaichiEventListFromUrl: Empty content from $configJsonUrl")
                return null
            }
            // The top level must be an array; an object or malformed text throws, and the catch
            // returns null.
            val jsonArray = JsonParser.parseString(jsonString).asJsonArray
            val taichiEventList = mutableListOf<TaichiEventItem>()
            jsonArray.forEach { jsonElement ->
                val jsonObject = jsonElement.asJsonObject
                //Json里多了字段时跳过该条，只打日志提示
                val jsonFields = TaichiEventItem::class.java.declaredFields.map { it.name }.toSet()
                // Only extra keys reject an item; keys absent from the JSON are still accepted.
                if (!jsonObject.entrySet().any { (key) -> key !in jsonFields }) {
                    val taichiEvent =
                        gson.fromJson(jsonElement, TaichiEventItem::class.java)
                    taichiEventList.add(taichiEvent)
                } else {
                    // Only the first unknown key is logged.
                    Log.d(TAG, "getTaichiEventListFromUrl: Extra field found: ${jsonObject.entrySet().first { it.key !in jsonFields }.key}")
                }
            }
            Log.d(
                TAG,
                "getTaichiEventListFromUrl: Successfully fetched from $configJsonUrl"
            )
            Log.d(
                TAG,
                "getTaichiEventListFromUrl: Config: $taichiEventList"
            )
            // An empty array, or one whose items were all skipped, yields an empty list rather
            // than null.
            return TaichiEventList(taichiEventList)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "getTaichiEventListFromUrl: Failed to fetch from $configJsonUrl")
            return null
        }
    }

    override fun isDataUpdated(): Flow<Boolean> = updatedState

    override fun setDataUpdated(dataUpdated: Boolean) {
        updatedState.value = dataUpdated
    }
}
