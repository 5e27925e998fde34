/*
 * Hands each new revenue value to the repository's updateRevenue on coroutineScope, so invoke
 * returns to the caller without waiting for the write.
 */
package com.melteno.globaltrack.usecase.taichi

import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UpdateTaichiRevenueUsecase(
  private val taichiStatisticsRepository: TaichiStatisticsRepository,
  private val coroutineScope: CoroutineScope,
) {
  operator fun invoke(newRevenue: Double) {
    try {
      coroutineScope.launch {
        taichiStatisticsRepository.updateRevenue(newRevenue)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
