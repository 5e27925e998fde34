package com.melteno.domain.globaltrack

import android.app.Application
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.domain.globaltrack.listener.TaichiEventListener

/** Takes the revenue GlobalTrack counts. */
interface TaichiCore {
    fun updateRevenue(revenue: Double)
}

/**
 * The GlobalTrack (Taichi) SDK's entry point, as ToolKitHelper calls it. Only its members are here:
 * the SDK itself comes with issue 13, and until then starting it fails plainly.
 */
object GlobalTrack {
    private const val MISSING = "GlobalTrack is not part of this build yet (issue 13)"

    val version: String
        get() = throw UnsupportedOperationException(MISSING)

    val taichiCore: TaichiCore
        get() = throw UnsupportedOperationException(MISSING)

    fun init(application: Application, config: GlobalTrackConfig, firstInitTime: Long) {
        throw UnsupportedOperationException(MISSING)
    }

    fun setTaichiEventListener(listener: TaichiEventListener) {
        throw UnsupportedOperationException(MISSING)
    }
}
