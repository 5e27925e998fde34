/*
 * Declares how the Taichi event config is read as stored, read as updated, saved whole or per
 * item, fetched by package name, and flagged as updated.
 */
package com.melteno.data.taichi.datastore.repository

import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import kotlinx.coroutines.flow.Flow

interface TaichiEventRepository {
    /** Emits null while no list is stored. */
    fun getTaichiEventList(): Flow<TaichiEventList?>
    /**
     * Non-null stream, unlike getTaichiEventList.
     */
    fun getUpdatedTaichiEventList(): Flow<TaichiEventList>
    suspend fun saveTaichiEventItem(taichiEventItem: TaichiEventItem)
    suspend fun saveTaichiEventList(eventList: TaichiEventList)
    /**
     * The result is nullable, so callers must handle a missing list.
     */
    suspend fun getTaichiEventListFromUrl(packageName: String): TaichiEventList?
    fun isDataUpdated(): Flow<Boolean>
    fun setDataUpdated(dataUpdated: Boolean)
}
