package com.melteno.statistics.usecase.reyun.revenue

import com.melteno.data.statistics.repository.GameStatisticsRepository

/**
 * Building it builds the statistics repository, whose construction starts the top revenue download.
 */
class LoadTopRevenueUseCase(private val gameStatisticsRepository: GameStatisticsRepository)
