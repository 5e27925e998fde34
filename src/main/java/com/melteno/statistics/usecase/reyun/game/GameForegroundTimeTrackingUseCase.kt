/*
 * Turns a foreground/background flow from the game statistics repository into elapsed periods,
 * which are added to the total kept by the time statistics repository. invoke cancels any earlier
 * collecting job and launches a new one in the injected scope. stopTrackingTime cancels the job,
 * so a period still open at that moment is never added.
 */
package com.melteno.statistics.usecase.reyun.game

import android.app.Application
import android.os.SystemClock
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Adds each foreground period, when it ends, to the stored foreground time (in seconds). The state is
 * collected unconfined, in the thread that changes it, so a short period is not skipped.
 */
class GameForegroundTimeTrackingUseCase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val coroutineScope: CoroutineScope
) {
    private var job: Job? = null

    operator fun invoke(application: Application) {
        val foreground = gameStatisticsRepository.isAppOnForeground(application)
        job?.cancel()
        job = coroutineScope.launch(Dispatchers.Unconfined) {
            // Holds the start of the open foreground period, or null. A background signal with no
            // foreground signal before it therefore adds nothing.
            var since: Long? = null
            foreground.collect { isForeground ->
                val now = SystemClock.elapsedRealtime()
                if (isForeground) {
                    since = now
                } else {
                    since?.let { addForegroundTime(now - it) }
                    since = null
                }
            }
        }
    }

    fun stopTrackingTime() {
        job?.cancel()
        job = null
    }

    private suspend fun addForegroundTime(millis: Long) {
        val (time, unit) = timeStatisticsRepository.getFrontGroundTime().first()
        // Each period is truncated to whole seconds before it is added. For example, 2,500 ms
        // added to a stored 1 minute gives 62, saved in seconds.
        val seconds = unit.toSeconds(time.toLong()) + TimeUnit.MILLISECONDS.toSeconds(millis)
        timeStatisticsRepository.saveFrontGroundTime(seconds.toInt(), TimeUnit.SECONDS)
    }
}
