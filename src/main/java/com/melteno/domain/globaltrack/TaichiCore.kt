package com.melteno.domain.globaltrack

import com.melteno.globaltrack.usecase.taichi.UpdateTaichiRevenueUsecase

/** What the host feeds to Taichi: ad revenue (USD) goes to the Taichi statistics. */
class TaichiCore(
    private val updateTaichiRevenueUsecase: UpdateTaichiRevenueUsecase
) {
    /**
     * Each call's amount is passed unchanged to the use case.
     */
    fun updateRevenue(revenue: Double) {
        updateTaichiRevenueUsecase(revenue)
    }
}
