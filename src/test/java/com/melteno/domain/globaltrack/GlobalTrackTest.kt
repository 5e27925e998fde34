/*
 * Exercises GlobalTrack against a ConfigServer serving the /configserver resource. It checks the
 * taichi config it loads and keeps, the revenue and foreground-minute statistics, and which taichi
 * events reach Firebase, Adjust and the Facebook logger. setUp points the config property at the
 * server, puts the app in a just-restarted state and clears the recorded events; tearDown restarts
 * again and restores the property. Tests read GlobalTrack's objects from its Koin context and wait
 * with until.
 */
package com.melteno.domain.globaltrack

import android.app.Activity
import com.adjust.sdk.Adjust
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixnotia.admediation.common.DGAdConfigServer
import com.ixnotia.admediation.type.DGAdCacheGroupGrade
import com.ixnotia.android.ToolKitHelper
import com.ixnotia.android.unity.UnityPlayerActivity
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.domain.globaltrack.di.GlobalTrackKoinContext
import com.melteno.domain.globaltrack.di.globalTrackModule
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import com.tinypiece.android.common.support.ADSupport
import configserver.ConfigServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GlobalTrackTest {
    private lateinit var server: ConfigServer
    /**
     * Holds the property's previous value as System.setProperty returns it, null when it was
     * unset.
     */
    private var serverSetting: String? = null
    private val config = GlobalTrackConfig("token", false, true)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The only request path the server should see: the taichi JSON named after the package.
     */
    private val configPath = "/taichi/" + app.packageName + ".json"
    /**
     * A getter, so each use reads the current Koin application, which can change after restart.
     */
    private val koin get() = GlobalTrackKoinContext.koinApplication.koin

    @Before
    fun setUp() {
        server = ConfigServer.start(File(javaClass.getResource("/configserver")!!.toURI()))
        serverSetting = System.setProperty(DGAdConfigServer.PROPERTY, server.url())
        restart()
        FirebaseAnalytics.events.clear()
        AppEventsLogger.events.clear()
        Adjust.trackedEvents.clear()
    }

    @After
    fun tearDown() {
        restart()
        server.stop()
        // A property that was unset is restored as an empty string rather than cleared.
        System.setProperty(DGAdConfigServer.PROPERTY, serverSetting ?: "")
    }

    @Test
    fun taichiConfigLoadsOnceAndIsKept() {
        GlobalTrack.init(app, config, System.currentTimeMillis())
        val stored = runBlocking { withTimeout(10000) { koin.get<TaichiEventRepository>().getUpdatedTaichiEventList().first() } }.taichiEventItemList
        // An item with a key TaichiEventItem lacks is dropped; an empty value reads as none.
        assertEquals(listOf("taichi_d1_005", "taichi_d1_010", "taichi_d2_001", "taichi_unset"), stored.map { it.event_name })
        assertEquals(TaichiEventItem("taichi_d1_005", 0.05, listOf("firebase"), "tc005", listOf(1, 1)), stored[0])
        assertNull(stored[3].value)

        // A second start over the same files must not fetch again: the server logged one request,
        // and the stored list is unchanged.
        restart()
        GlobalTrack.init(app, config, System.currentTimeMillis())
        runBlocking { withTimeout(10000) { koin.get<TaichiEventRepository>().isDataUpdated().first { it } } }
        assertEquals(stored, runBlocking { koin.get<TaichiEventRepository>().getTaichiEventList().first() }!!.taichiEventItemList)
        assertEquals(listOf(configPath), server.requests())
    }

    @Test
    fun revenueAndForegroundMinutesReachTheStatistics() {
        GlobalTrack.init(app, config, System.currentTimeMillis())
        // GlobalTrack's tracking use case, its foreground periods ticking on the main looper, whose
        // clock the test moves, instead of on the IO dispatcher in real time.
        val tracking = koin.get<GameForegroundTimeTrackingUseCase>()
        GameForegroundTimeTrackingUseCase::class.java.getDeclaredField("ioDispatcher").apply { isAccessible = true }.set(tracking, Dispatchers.Main)
        GlobalTrack.taichiCore.updateRevenue(0.1)
        GlobalTrack.taichiCore.updateRevenue(0.2)
        val statistics = koin.get<TaichiStatisticsRepository>()
        until { runBlocking { statistics.revenue.first() } == 0.3 }
        // With no activity resumed yet, the tracker's only log line is the background one.
        until { trackingLogs() == listOf("app on background") }

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Each try moves the looper clock by 10 s until the resumed activity has counted one
        // foreground minute.
        until { ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); runBlocking { statistics.foregroundMinutes.first() } == 1 }
        activity.pause().stop()
        // Waits for a third "app on" log line after the pause.
        until { trackingLogs().size == 3 }
        // The sleeps let other threads settle around 18 more 10 s steps, three minutes in the
        // background, which must leave the count at one minute.
        Thread.sleep(200)
        repeat(18) { ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS) }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals(1, runBlocking { statistics.foregroundMinutes.first() })
    }

    private fun trackingLogs() = ShadowLog.getLogsForTag(GameForegroundTimeTrackingUseCase.TAG).map { it.msg }.filter { it.startsWith("app on") }

    @Test
    fun reachedItemOfTheTimeWindowGoesOnceToFirebaseAndWithItsTokenToAdjust() {
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // Prices of 60.0 then 50.0, read per thousand, take the total past 0.05 and then 0.1, one
        // threshold at a time.
        ToolKitHelper.onAdRevenue(bannerAd(60.0))
        // Waits until the first threshold's event has reached Adjust under its token before adding
        // the second revenue.
        until { Adjust.trackedEvents.contains("tc005") }
        ToolKitHelper.onAdRevenue(bannerAd(50.0))
        until { AppEventsLogger.events.any { it.startsWith("taichi") } }
        // Lets late deliveries land, so the exact-list assertions below would catch a duplicate.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        // Revenue 0.06, then 0.11 on day 1: taichi_d2_001 waits for its window, taichi_unset has no value.
        assertEquals(listOf("taichi_d1_005" to 0.05, "taichi_d1_010" to 0.1),
            FirebaseAnalytics.events.filter { it.name.startsWith("taichi") }.map { it.name to it.params.getDouble("value") })
        assertEquals(listOf("tc005"), Adjust.trackedEvents.filter { it.startsWith("tc") })
        assertEquals(listOf("taichi_d1_010 {}"), AppEventsLogger.events.filter { it.startsWith("taichi") })
    }

    private fun bannerAd(price: Double) =
        ADSupport.AdInfo("banner", "admob", DGAdCacheGroupGrade.Low, price, "USD", "unit", "placement", "", false, false)

    /**
     * Makes up to 200 tries 50 ms apart, about 10 s, running the main looper before each check;
     * the test fails on timeout.
     */
    private fun until(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * As after a restart of the app: GlobalTrack and ToolKitHelper not initialized, GlobalTrack's
     * scope ended, the same files.
     */
    private fun restart() {
        // Resets ToolKitHelper's and GlobalTrack's private started flags so the next init runs in
        // full.
        listOf("sInitialized", "supportDataTrack4", "supportGlobalTrack").forEach {
            ToolKitHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, false)
        }
        GlobalTrack::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        // Nothing more is undone when no Koin application exists yet.
        val old = runCatching { koin }.getOrNull() ?: return
        // Cancels GlobalTrack's coroutine scope and waits for its jobs, so none of them runs into
        // the next test.
        runCatching { old.get<CoroutineScope>() }.getOrNull()?.let { runBlocking { it.coroutineContext.job.cancelAndJoin() } }
        // The module's singles live in its definitions: drop them, as a new process would not have them.
        old.unloadModules(listOf(globalTrackModule))
        // Stops the global Koin only when it is this same application.
        if (GlobalContext.getOrNull() === old) GlobalContext.stopKoin()
    }
}
