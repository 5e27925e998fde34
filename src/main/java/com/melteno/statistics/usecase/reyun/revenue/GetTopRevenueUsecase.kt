/*
 * Exposes the top revenue flow from the game statistics repository for this app's package name,
 * taken from the given context.
 */
package com.melteno.statistics.usecase.reyun.revenue

import android.content.Context
import com.melteno.common.global.model.toprevenue.TopRevenue
import com.melteno.data.statistics.repository.GameStatisticsRepository
import kotlinx.coroutines.flow.Flow

class GetTopRevenueUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val context: Context
) {
    operator fun invoke(): Flow<TopRevenue> = gameStatisticsRepository.getTopRevenue(context.packageName)
}
