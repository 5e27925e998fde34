/*
 * Counts foreground time in ten-second ticks and reports each full minute to the statistics
 * repository. invoke registers the lifecycle tracker with the application and follows its
 * foreground flow: true starts a ticking coroutine in a fresh scope stored in scope, and false
 * cancels that scope. foregroundMillis is never reset here, so partial minutes carry over between
 * sessions.
 */
package com.melteno.globaltrack.usecase.taichi

import android.app.Application
import android.util.Log
import com.melteno.common.global.model.application.AppLifecycleTracker
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tracking time usecase
 *
 * @property ioDispatcher dispatcher the tracking coroutines run on
 * @property coroutineScope scope that observes the foreground state
 * @property appLifecycleTracker source of the app foreground state
 * @property taichiStatisticsRepository receives the tracked minutes
 */
class GameForegroundTimeTrackingUseCase(
  private val ioDispatcher: CoroutineDispatcher,
  private val coroutineScope: CoroutineScope,
  internal val appLifecycleTracker: AppLifecycleTracker,
  private val taichiStatisticsRepository: TaichiStatisticsRepository,


) {
  private var scope: CoroutineScope? = null
  var foregroundMillis: Long = 0 // 毫秒为单位

  fun invoke(application: Application) {
    coroutineScope.launch(ioDispatcher) {
      application.registerActivityLifecycleCallbacks(appLifecycleTracker)
      appLifecycleTracker.isAppInForeground.collectLatest { isAppInForeground ->
        if (isAppInForeground) {
          Log.d(TAG, "app on foreground")
          startTrackingTime()
        } else {
          Log.d(TAG, "app on background")
          stopTrackingTime()
        }
      }
    }
  }

  suspend fun startTrackingTime() {
    scope = CoroutineScope(ioDispatcher).apply {
      launch(ioDispatcher) {
        if (!isActive) return@launch

        // The first tick counts only after a full ten seconds, so foreground spells shorter than
        // that add nothing.
        delay(TICK_MILLIS)

        while (true) {
          // Example: 40 s in the foreground adds four ticks (40000); after going to the background
          // and coming back, two more ticks reach 60000 and one minute is recorded.
          foregroundMillis += TICK_MILLIS
          // one full minute of foreground time reached
          if (foregroundMillis % 60000 == 0L) {
            taichiStatisticsRepository.updateTime(1)
          }
          if (!isActive) break
          delay(TICK_MILLIS)
        }
      }
    }
  }


  fun stopTrackingTime() {
    // Cancelling interrupts the pending delay, which ends the loop started in startTrackingTime.
    scope?.cancel()
    scope = null
  }

  companion object {
    const val TAG = "GlobalTrack"
    const val TICK_MILLIS = 10000L
  }
}
