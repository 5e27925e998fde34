package com.melteno.domain.sdk

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixnotia.admediation.common.DGAdConfigServer
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.Event
import com.melteno.common.model.event.EventListener
import com.melteno.common.model.event.RepeatCondition
import com.melteno.common.model.event.RepeatConditionType
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.data.event.EventRepository
import com.melteno.domain.sdk.di.ToolkitKoinContext
import com.melteno.eventusecase.di.EventKoinContext
import com.melteno.eventusecase.di.eventModule
import com.melteno.statistics.di.StatisticsKoinContext
import com.melteno.statistics.di.statisticsModule
import com.melteno.eventusecase.EventCoreInitializer
import com.melteno.statistics.StatisticsCoreInitializer
import configserver.ConfigServer
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import sun.misc.Unsafe
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ToolKitTest {
    private lateinit var server: ConfigServer
    private var serverSetting: String? = null
    private val events = CopyOnWriteArrayList<Pair<Event, StatisticsData>>()

    @Before
    fun setUp() {
        server = ConfigServer.start(File(javaClass.getResource("/configserver")!!.toURI()))
        serverSetting = System.setProperty(DGAdConfigServer.PROPERTY, server.url())
        resetToolKit()
    }

    @After
    fun tearDown() {
        resetToolKit()
        server.stop()
        System.setProperty(DGAdConfigServer.PROPERTY, serverSetting ?: "")
    }

    @Test
    fun gameAndAdFiguresChangeTheStatistics() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val firstLaunch = System.currentTimeMillis() - 1000
        ToolKit.init(RuntimeEnvironment.getApplication(), ToolKitConfig("US", false, firstLaunch))
        val core = ToolKit.statisticsCore
        until { core.getTopRevenueConfig().country.isNotEmpty() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        activity.pause().stop()
        core.recordAdViewed(AdType.INTERSTITIAL, AdLevel.HIGH)
        core.recordAdClicked(AdType.INTERSTITIAL, AdLevel.HIGH)
        core.updateRevenue(0.5)
        core.setVictoryCount(7)
        core.setPlayerLevel(3)

        val data = runBlocking { withTimeout(10000) { core.getStatisticsData().first { it.gameDuration == 2 && it.playerLevel == 3 } } }
        assertEquals(StatisticsData(1, 0.5, 2, 1, 1, 1, 7, 0, 1, 1, 1, 1, 0, 30, 2.0, 3, mapOf(1 to 30)), data)
        assertEquals(firstLaunch, core.getFirstLaunchTime())
    }

    @Test
    fun reachedConfigItemGoesToTheListenerOnce() {
        ToolKit.init(RuntimeEnvironment.getApplication(), ToolKitConfig("US", false, System.currentTimeMillis()))
        until { ToolKit.eventCore.getEventConfig().eventConfigItemList.size == 2 }
        ToolKit.setEventListener(listener())
        repeat(3) { ToolKit.statisticsCore.recordAdViewed(AdType.REWARDED, AdLevel.LOW) }
        until { events.isNotEmpty() }
        Thread.sleep(300)

        assertEquals(listOf(Event("ad_view_2", "firebase,facebook", "evtok", 100.0)), events.map { it.first })
        assertEquals(listOf("level_9"), ToolKit.eventCore.getEventConfig().eventConfigItemList.map { it.event })
    }

    @Test
    fun repeatEventFiresEveryN() {
        ToolKit.init(RuntimeEnvironment.getApplication(), ToolKitConfig("US", false, System.currentTimeMillis()))
        EventKoinContext.koinApplication.koin.get<EventRepository>().saveRepeatEventConfig(listOf(RepeatEventConfig(
            "wins_5", "firebase", "", aggregating = true, conditions = listOf(RepeatCondition(RepeatConditionType.VICTORY_COUNT, value = 5)))))
        ToolKit.setEventListener(listener())
        ToolKit.statisticsCore.setVictoryCount(5)
        until { events.size == 1 }
        ToolKit.statisticsCore.setVictoryCount(6)
        ToolKit.statisticsCore.setVictoryCount(10)
        until { events.size == 2 }
        Thread.sleep(300)

        assertEquals(listOf("wins_5", "wins_5"), events.map { it.first.name })
        assertEquals(listOf(true, true), events.map { it.first.needReportState })
        assertEquals(listOf(5, 5), events.map { it.second.victoryCount })
    }

    private fun listener() = object : EventListener {
        override fun onSuccess(eventList: List<Event>, statisticsData: StatisticsData) {
            eventList.forEach { events.add(it to statisticsData) }
        }

        override fun onError(throwable: Throwable) {
            throw AssertionError(throwable)
        }
    }

    private fun until(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * ToolKit, its initializers and their Koin contexts are process-wide: start them anew, closing the
     * old scopes and files, with fresh lazy injections.
     */
    private fun resetToolKit() {
        ToolKit::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        runCatching { ToolkitKoinContext.koinApplication.koin.get<CoroutineScope>().cancel() }
        listOf(StatisticsKoinContext.koinApplication to statisticsModule, EventKoinContext.koinApplication to eventModule)
            .forEach { (app, module) ->
                app.koin.getOrNull<CoroutineScope>()?.cancel()
                app.koin.unloadModules(listOf(module))
                app.koin.loadModules(listOf(module))
            }
        GlobalContext.stopKoin()
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        listOf(ToolKit, StatisticsCoreInitializer, EventCoreInitializer).forEach { component ->
            component::class.declaredMemberProperties.forEach { property ->
                val field = runCatching { component.javaClass.getDeclaredField(property.name + "\$delegate") }.getOrNull()
                    ?.takeIf { it.type == Lazy::class.java }
                val type = property.returnType.classifier as KClass<*>
                if (field != null) unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field),
                    lazy { component.getKoin().get<Any>(type) })
            }
        }
    }
}
