package com.melteno.domain.globaltrack

import android.app.Activity
import android.os.Looper
import com.ixnotia.admediation.common.DGAdConfigServer
import com.melteno.common.global.model.application.AppLifecycleTracker
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.domain.globaltrack.di.GlobalTrackKoinContext
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import configserver.ConfigServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlobalTrackTest {
    private lateinit var server: ConfigServer
    private var serverSetting: String? = null
    private val config = GlobalTrackConfig("token", false, true)
    private val app = RuntimeEnvironment.getApplication()
    private val configPath = "/taichi/" + RuntimeEnvironment.getApplication().packageName + ".json"
    private val koin get() = GlobalTrackKoinContext.koinApplication.koin

    @Before
    fun setUp() {
        server = ConfigServer.start(File(javaClass.getResource("/configserver")!!.toURI()))
        serverSetting = System.setProperty(DGAdConfigServer.PROPERTY, server.url())
        restart()
    }

    @After
    fun tearDown() {
        restart()
        server.stop()
        System.setProperty(DGAdConfigServer.PROPERTY, serverSetting ?: "")
    }

    @Test
    fun taichiConfigLoadsOnceAndIsKept() {
        GlobalTrack.init(app, config, System.currentTimeMillis())
        val stored = runBlocking { koin.get<TaichiEventRepository>().getUpdatedTaichiEventList().first() }.taichiEventItemList
        // An item with a key TaichiEventItem lacks is dropped; an empty value reads as none.
        assertEquals(listOf("taichi_d1_005", "taichi_d1_010", "taichi_d2_001", "taichi_unset"), stored.map { it.event_name })
        assertEquals(TaichiEventItem("taichi_d1_005", 0.05, listOf("firebase"), "tc005", listOf(1, 1)), stored[0])
        assertNull(stored[3].value)

        restart()
        GlobalTrack.init(app, config, System.currentTimeMillis())
        runBlocking { koin.get<TaichiEventRepository>().isDataUpdated().first { it } }
        assertEquals(stored, runBlocking { koin.get<TaichiEventRepository>().getTaichiEventList().first() }!!.taichiEventItemList)
        assertEquals(listOf(configPath), server.requests())
    }

    @Test
    fun revenueAndForegroundMinutesReachTheStatistics() {
        GlobalTrack.init(app, config, System.currentTimeMillis())
        // The tracking use case on GlobalTrack's statistics, ticking on the main looper, whose clock the test moves.
        val mainScope = CoroutineScope(Dispatchers.Main)
        GameForegroundTimeTrackingUseCase(Dispatchers.Main, mainScope, AppLifecycleTracker(), koin.get()).invoke(app)
        GlobalTrack.taichiCore.updateRevenue(0.1)
        GlobalTrack.taichiCore.updateRevenue(0.2)
        val statistics = koin.get<TaichiStatisticsRepository>()
        until { runBlocking { statistics.revenue.first() } == 0.3 }

        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        until { shadowOf(Looper.getMainLooper()).idle(); runBlocking { statistics.foregroundMinutes.first() } == 1 }
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.MINUTES)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runBlocking { statistics.foregroundMinutes.first() })
        mainScope.cancel()
    }

    @Test
    fun reachedItemOfTheTimeWindowGoesToTheListenerOnce() {
        val sent = CopyOnWriteArrayList<List<String>>()
        GlobalTrack.init(app, config, System.currentTimeMillis())
        GlobalTrack.setTaichiEventListener(object : TaichiEventListener {
            override fun onSuccess(taichiEventItemList: List<TaichiEventItem>) {
                sent.add(taichiEventItemList.map { it.event_name })
            }

            override fun onError(throwable: Throwable) {
                throw AssertionError(throwable)
            }
        })
        GlobalTrack.taichiCore.updateRevenue(0.06)
        until { sent.size == 1 }
        GlobalTrack.taichiCore.updateRevenue(0.05)
        until { sent.size == 2 }
        Thread.sleep(300)

        // Day 1: taichi_d2_001 waits for its window and taichi_unset has no value to reach.
        assertEquals(listOf(listOf("taichi_d1_005"), listOf("taichi_d1_010")), sent)
    }

    private fun until(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /** As after a restart of the app: GlobalTrack not initialized, its scope ended, the same files. */
    private fun restart() {
        GlobalTrack::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        val old = runCatching { koin }.getOrNull() ?: return
        runCatching { old.get<CoroutineScope>() }.getOrNull()?.let { runBlocking { it.coroutineContext.job.cancelAndJoin() } }
        if (GlobalContext.getOrNull() === old) GlobalContext.stopKoin()
    }
}
