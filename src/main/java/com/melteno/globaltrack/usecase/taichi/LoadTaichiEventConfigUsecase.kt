/*
 * Makes sure an event list is stored. When the repository has none, one is fetched for the package
 * name and saved, and the data is then flagged as updated, all inside a coroutine on
 * coroutineScope.
 */
package com.melteno.globaltrack.usecase.taichi

import android.util.Log
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class LoadTaichiEventConfigUsecase(
  private val taichiEventRepository: TaichiEventRepository,
  private val coroutineScope: CoroutineScope,
) {

  operator fun invoke(packageName: String) {
    try {
      coroutineScope.launch {
        // 首先检查 datastore 是否已有数据
        val existingData = taichiEventRepository.getTaichiEventList().firstOrNull()

        // firstOrNull also gives null when the flow emits nothing.
        if (existingData == null) {
          // datastore 无数据时，才从 URL 获取
          val fetchedTaichiEventList =
            taichiEventRepository.getTaichiEventListFromUrl(packageName = packageName)

          // A null fetch returns early, so nothing is saved and the updated flag stays unset.
          if (fetchedTaichiEventList == null) {
            Log.i(TAG, "invoke: fetchedTaichiEventList is null")
            return@launch
          }
          taichiEventRepository.saveTaichiEventList(fetchedTaichiEventList)
        }

        taichiEventRepository.setDataUpdated(true)
        return@launch
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  companion object {
    private const val TAG = "GlobalTrack"
  }

}
