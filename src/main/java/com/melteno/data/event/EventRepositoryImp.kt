/*
 * Keeps the event configuration in a data source and fills it once from a remote JSON file named
 * after the app package, or from a bundled asset when the response is empty. loadEventConfig works
 * in the background and fetches only when nothing is stored yet. The save and repeat-event methods
 * wrap the data source's suspend calls in runBlocking, so they return only after the data source
 * finishes.
 */
package com.melteno.data.event

import android.content.Context
import android.util.Log
import com.melteno.common.model.config.LGDataAdapter
import com.melteno.common.model.event.EventConfig
import com.melteno.common.global.model.event.EventConfigItem
import com.melteno.common.model.event.LgData
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.model.event.StringToIntegerTypeAdapter
import com.melteno.common.model.json.JsonFetcher
import com.melteno.data.event.datastore.EventDataSource
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class EventRepositoryImp(
    private val context: Context,
    private val eventDataSource: EventDataSource,
    private val ioDispatcher: CoroutineDispatcher,
    private val jsonFetcher: JsonFetcher,
    private val eventConfigURL: String,
    private val coroutineScope: CoroutineScope,
) : EventRepository {

    companion object {
        const val TAG = "[Statistics]EventRepositoryImp"
    }

    /**
     * Blocks the calling thread until the data source has stored the config; exceptions are not
     * caught here.
     */
    override fun saveEventConfig(eventConfig: EventConfig) {
        runBlocking {
            eventDataSource.saveEventConfig(eventConfig)
        }
    }

    override fun getEventConfig(): Flow<EventConfig?> {
        return eventDataSource.getEventConfig()
    }

    private fun fetchConfigFromUrl(context: Context): EventConfig? {
        var eventConfig: EventConfig? = null

        // No separator is added, so a package com.example.app gives the prefix followed directly
        // by "com.example.app.v2.json".
        val urlString = eventConfigURL + context.packageName + ".v2.json"
        try {
            val json: String = jsonFetcher.fetchJsonFromUrl(urlString)

            if (json.isNotEmpty()) {

                // Primitive Int fields are read through StringToIntegerTypeAdapter and LgData
                // values through LGDataAdapter; the asset path below parses with a default Gson
                // that has neither.
                val gson =
                    GsonBuilder().registerTypeAdapter(
                        Int::class.javaPrimitiveType,
                        StringToIntegerTypeAdapter()
                    )
                        .registerTypeAdapter(
                            LgData::class.java,
                            LGDataAdapter()
                        )
                val eventConfigItemList: List<EventConfigItem> = gson.create().fromJson(
                    json,
                    object : TypeToken<List<EventConfigItem>>() {}.type
                )
                Log.d(TAG, "fetchConfigFromUrl: successfully fetched from $urlString")
                Log.d(
                    TAG,
                    "fetchConfigFromUrl: config size: " + eventConfigItemList.size
                )
                // A non-empty response that parses to an empty list yields null, so nothing is
                // saved and the asset is not used.
                if (eventConfigItemList.isEmpty()) return null
                eventConfig = EventConfig(eventConfigItemList.toMutableList())
            } else {
                // Empty response: fall back to the bundled config
                eventConfig = readLocalDataFromAsset(context)
            }
        } catch (e: Exception) {
            // Any failure here, including a failed asset read in the fallback, leaves eventConfig
            // null, which the caller treats as nothing to save.
            e.printStackTrace()
        }
        return eventConfig
    }

    /**
     * Throws if the asset is missing or unreadable; its only caller runs it inside
     * fetchConfigFromUrl's try.
     */
    private fun readLocalDataFromAsset(context: Context): EventConfig {
        val inputStream = context.assets.open("LocalConfigData.json")
        Log.d(TAG, "readLocalDataFromAsset: from asset LocalConfigData.json")
        val jsonString = inputStream.bufferedReader().use { it.readText() }
        val eventConfigItemList: List<EventConfigItem> = Gson().fromJson(
            jsonString,
            object : TypeToken<List<EventConfigItem>>() {}.type
        )
        Log.d(TAG, "readLocalDataFromAsset eventConfigItemList size: ${eventConfigItemList.size}")
        return EventConfig(eventConfigItemList.toMutableList())
    }

    override fun loadEventConfig(context: Context) {
        coroutineScope.launch(ioDispatcher) {
            try {
                // first() takes the current stored value; any non-null config, even one with no
                // items, skips the network, while a null fetch result leaves it unset for the next
                // call.
                val eventConfig = eventDataSource.getEventConfig().first()
                if (eventConfig == null) {
                    val eventConfigItemList = fetchConfigFromUrl(context)
                    if (eventConfigItemList != null) {
                        eventDataSource.saveEventConfig(eventConfigItemList)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blocks until the data source emits its first list; unlike the save below, read exceptions
     * reach the caller.
     */
    override fun getRepeatEventConfig(): List<RepeatEventConfig> {
        return runBlocking {
            eventDataSource.getRepeatEventConfigList().first()
        }
    }

    /**
     * A failed write is printed and dropped, so the caller cannot tell it happened.
     */
    override fun saveRepeatEventConfig(repeatEventConfigList: List<RepeatEventConfig>) {
        runBlocking {
            try {
                eventDataSource.saveRepeatEventConfigList(repeatEventConfigList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
