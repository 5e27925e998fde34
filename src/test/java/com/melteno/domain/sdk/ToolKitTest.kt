/*
 * Runs ToolKit under Robolectric against a local ConfigServer and feeds it ad revenue, clicks,
 * level changes and clock advances through ToolKitHelper. It then checks what the statistics core
 * computes and which events reach the recorded Firebase, Facebook and Adjust lists. setUp starts
 * the server, points DGAdConfigServer.PROPERTY at it, resets the process-wide ToolKit state and
 * empties the recorders; tearDown resets again, stops the server and restores the property. Config
 * downloads and event dispatch run asynchronously, so the launching tests poll with until while
 * idling the main looper. The last three tests call model classes directly and start nothing.
 */
package com.melteno.domain.sdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.adjust.sdk.Adjust
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ixnotia.admediation.common.DGAdConfigServer
import com.ixnotia.admediation.type.DGAdCacheGroupGrade
import com.ixnotia.android.ToolKitHelper
import com.ixnotia.android.unity.UnityPlayerActivity
import com.melteno.common.global.model.statistics.StatisticsData
import com.melteno.common.global.model.event.EventConfigItem
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.RepeatCondition
import com.melteno.common.model.event.RepeatConditionType
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.model.toprevenue.RevenueData
import com.melteno.common.global.model.toprevenue.RevenueData as GlobalRevenueData
import com.melteno.data.event.EventRepository
import com.melteno.domain.sdk.di.ToolkitKoinContext
import com.melteno.eventusecase.EventCoreInitializer
import com.melteno.eventusecase.di.EventKoinContext
import com.melteno.eventusecase.di.eventModule
import com.melteno.statistics.StatisticsCoreInitializer
import com.melteno.statistics.di.StatisticsKoinContext
import com.melteno.statistics.di.statisticsModule
import com.tinypiece.android.common.support.ADSupport
import configserver.ConfigServer
import java.io.File
import java.time.Duration
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import sun.misc.Unsafe

@RunWith(RobolectricTestRunner::class)
class ToolKitTest {
    /**
     * Serves the files under the /configserver test resource and is started anew in each setUp.
     */
    private lateinit var server: ConfigServer
    /**
     * Holds the property value that setUp replaced, or null if there was none; tearDown writes an
     * empty string for null because System.setProperty rejects a null value.
     */
    private var serverSetting: String? = null

    @Before
    fun setUp() {
        // The resource must be on the test classpath, otherwise the !! fails setUp with a
        // NullPointerException.
        server = ConfigServer.start(File(javaClass.getResource("/configserver")!!.toURI()))
        // System.setProperty returns the previous value, and that return value is how
        // serverSetting captures what to restore.
        serverSetting = System.setProperty(DGAdConfigServer.PROPERTY, server.url())
        // Resets before any activity launch, so this test's launch runs initialization instead of
        // finding ToolKit already marked initialized.
        resetToolKit()
        // The recorders are static lists shared by every test, so they are emptied here to let
        // assertions compare exact contents.
        FirebaseAnalytics.events.clear()
        AppEventsLogger.events.clear()
        Adjust.trackedEvents.clear()
        Adjust.trackedSessionParameters.clear()
    }

    @After
    fun tearDown() {
        // Cancels the coroutine scopes started in this test before the server stops, so their work
        // does not carry into the next test.
        resetToolKit()
        server.stop()
        System.setProperty(DGAdConfigServer.PROPERTY, serverSetting ?: "")
    }

    /** A user in the UK: the ranks and the multiplier come from the GB entry of the top revenue config. */
    @Test
    @Config(qualifiers = "en-rGB")
    fun adsGameAndTimeChangeTheStatistics() {
        // Connectivity is set before the activity starts ToolKit, because the wait below needs the
        // top revenue config to have been fetched.
        goOnline()
        // before and launched bracket the launch, so the recorded first launch time must fall
        // between them.
        val before = System.currentTimeMillis()
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val launched = System.currentTimeMillis()
        val core = ToolKit.statisticsCore
        // A non-empty country shows that the top revenue config has arrived, so the revenue below
        // is ranked against it.
        until { core.getTopRevenueConfig().country.isNotEmpty() }
        // Each ad has eCPM 5.0, so the two revenue events add 0.005 each and make the 0.01 ltv in
        // the expected data.
        ToolKitHelper.onAdRevenue(adInfo("fullscreen", DGAdCacheGroupGrade.High))
        ToolKitHelper.onAdDidClick(adInfo("fullscreen", DGAdCacheGroupGrade.High))
        ToolKitHelper.onAdRevenue(adInfo("banner", DGAdCacheGroupGrade.Low))
        ToolKitHelper.onGameLevelDidChange(7)
        ToolKitHelper.onUserLevelDidChange(3)
        // Advancing the shadow clock two minutes before pause and stop gives the gameDuration of 2
        // that is waited for below.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        game.pause().stop()

        // Statistics are saved asynchronously, so this takes the first emission that shows both
        // the duration and the user level, and fails after ten seconds.
        val data = runBlocking { withTimeout(10000) { core.getStatisticsData().first { it.gameDuration == 2 && it.playerLevel == 3 } } }
        // Fields are positional, and the second one is ltv, as the copy(ltv = ...) call in
        // repeatConditionOnLtvKeepsItsFractions shows.
        assertEquals(StatisticsData(1, 0.01, 2, 1, 1, 1, 7, 0, 1, 1, 1, 1, 0, 25, 5.0, 3, mapOf(1 to 25)), data)
        assertTrue(core.getFirstLaunchTime() in before..launched)
    }

    /** A US user online: one interstitial and one rewarded video (0.01) rank in the served day-1 top 25 at 5 times the ARPU. */
    @Test
    fun rankAndMultiplierItemsFireFromTheServedTopRevenue() {
        goOnline()
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val core = ToolKit.statisticsCore
        // Also waits for the served two-item event config, so the save below comes after that
        // download.
        until { core.getTopRevenueConfig().country.isNotEmpty() && ToolKit.eventCore.getEventConfig().eventConfigItemList.size == 2 }
        // sr holds rank thresholds and mr holds multiplier thresholds. A rank of 25 and a
        // multiplier of 5 reach top_30 (25 ≤ 30) and arpu_2 (5 ≥ 2) but not top_1.
        ToolKit.eventCore.saveEventConfig(EventConfig(mutableListOf(rankItem("top_30", sr = "30"), rankItem("top_1", sr = "1"),
            rankItem("arpu_2", mr = "2"))))
        ToolKitHelper.onAdRevenue(adInfo("fullscreen", DGAdCacheGroupGrade.High))
        ToolKitHelper.onAdRevenue(adInfo("rewardedvideo", DGAdCacheGroupGrade.High))
        until { FirebaseAnalytics.events.size >= 2 }
        // The sleep and the idle let work still in flight finish, so a late extra event would
        // still show up in the set below.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(setOf("top_30", "arpu_2"), FirebaseAnalytics.events.map { it.name }.toSet())
        // Items that were reached leave the saved config, and only the unmet top_1 remains.
        assertEquals(listOf("top_1"), ToolKit.eventCore.getEventConfig().eventConfigItemList.map { it.event })
    }

    @Test
    fun reachedConfigItemGoesToFirebaseFacebookAndAdjustOnce() {
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // Waits for the served two-item config so the revenue below is checked against it.
        until { ToolKit.eventCore.getEventConfig().eventConfigItemList.size == 2 }
        // Three revenues pass the ad_view_2 threshold, and the assertions expect a single event in
        // each recorder, not one per ad past the threshold.
        repeat(3) { ToolKitHelper.onAdRevenue(adInfo("rewardedvideo", DGAdCacheGroupGrade.Low)) }
        until { AppEventsLogger.events.isNotEmpty() }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("ad_view_2"), FirebaseAnalytics.events.map { it.name })
        // Facebook events are recorded as the name followed by their parameters, which are empty
        // here.
        assertEquals(listOf("ad_view_2 {}"), AppEventsLogger.events)
        // Adjust records the item's token rather than its name.
        assertEquals(listOf("evtok"), Adjust.trackedEvents)
        // Only level_9, the served item not yet reached, stays in the config.
        assertEquals(listOf("level_9"), ToolKit.eventCore.getEventConfig().eventConfigItemList.map { it.event })
    }

    @Test
    fun repeatEventFiresEveryNWithTheState() {
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // Saves a repeating, aggregating config straight into the event repository, bypassing the
        // served config; it is met once the victory count reaches 5.
        EventKoinContext.koinApplication.koin.get<EventRepository>().saveRepeatEventConfig(listOf(RepeatEventConfig(
            "wins_5", "firebase", "reptok", aggregating = true, conditions = listOf(RepeatCondition(RepeatConditionType.VICTORY_COUNT, value = 5.0)))))
        ToolKitHelper.onGameLevelDidChange(5)
        // Waiting here separates the two firings, so the second can only come from the level
        // changes to 6 and 10.
        until { Adjust.trackedEvents.size == 1 }
        ToolKitHelper.onGameLevelDidChange(6)
        ToolKitHelper.onGameLevelDidChange(10)
        until { Adjust.trackedEvents.size == 2 }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("wins_5", "wins_5"), FirebaseAnalytics.events.map { it.name })
        assertEquals(listOf("reptok", "reptok"), Adjust.trackedEvents)
        // Each firing's Adjust session parameters carry the statistics as JSON under
        // pz_stats_dict, and both show a victory count of 5.
        assertEquals(listOf(5, 5), Adjust.trackedSessionParameters.map {
            JSONObject(it.getValue("pz_stats_dict")).getInt("victoryCount")
        })
    }

    /** A revenue condition with a threshold below one: ltv DIV 0.5 GE 1 is met from an ltv of 0.5 on. */
    @Test
    fun repeatConditionOnLtvKeepsItsFractions() {
        // DIV 0.5 with GE 1 tests ltv / 0.5 >= 1. An ltv of 0.4 gives 0.8 and fails; 0.6 gives 1.2
        // and passes.
        val config = Gson().fromJson("""{"name":"ltv_half","conditions":[{"type":"LTV","operator":"DIV","value":0.5,
            "comparison":"GE","operand":1}]}""", RepeatEventConfig::class.java)
        val data = StatisticsData(1, 0.4, 2, 1, 1, 1, 7, 0, 1, 1, 1, 1, 0, 25, 5.0)
        assertFalse(config.isConditionsSatisfied(data))
        assertTrue(config.isConditionsSatisfied(data.copy(ltv = 0.6)))
    }

    /** The statistics bundle that test log events carry reads back as the same statistics, ranks included. */
    @Test
    fun statisticsDataComesBackFromItsBundle() {
        val data = StatisticsData(1, 0.01, 2, 1, 1, 1, 7, 0, 1, 1, 1, 1, 0, 25, 5.0, 3, mapOf(1 to 25, 2 to 30))
        // Round-trips the data through toBundle and fromBundle; the rank map has two entries so
        // more than one day's rank must survive.
        assertEquals(data, StatisticsData.fromBundle(data.toBundle()))
    }

    /** Day revenue keyed by Int seconds (statistics) or Long milliseconds (global model) falls in its own weeks and months. */
    @Test
    fun revenueWeeksAndMonthsFollowTheDayTimestamps() {
        val days = mapOf(1700049600 to 1.0, 1702728000 to 2.0) // 15 November and 16 December 2023, noon UTC
        val revenue = RevenueData(days.toMutableMap())
        // Months are keyed as year * 100 + month, so November 2023 becomes 202311.
        assertEquals(mapOf(202311 to 1.0, 202312 to 2.0), revenue.monthRevenue)
        // Week keys are not checked, only that the two days fall in two weeks, each with its own
        // amount.
        assertEquals(listOf(1.0, 2.0), revenue.weekRevenue.values.sorted())
        // Multiplying each key by 1000 turns the seconds into the Long milliseconds the global
        // model takes, and the months must come out the same.
        assertEquals(mapOf(202311 to 1.0, 202312 to 2.0), GlobalRevenueData(days.mapKeys { it.key * 1000L }).monthRevenue)
    }

    private fun goOnline() {
        // Robolectric's connectivity shadow lets the test attach capabilities to the active
        // network; NET_CAPABILITY_INTERNET makes that network report as online.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /**
     * Every field is empty except the event name, sr, mr, platform firebase and window 3, so each
     * item differs from the others only by its threshold.
     */
    private fun rankItem(event: String, sr: String = "", mr: String = "") = EventConfigItem(a = "", ca = "", event = event,
        event_adjust = "", ga = "", jr = "", l = "", mf = "", mr = mr, pc = "", platform = "firebase", r = "", rf = "", sc = "",
        sr = sr, window = 3, yx = "", za = "", dj = "")

    /**
     * Every ad is in USD with eCPM 5.0 and the same unit and placement; only the type and the
     * grade vary.
     */
    private fun adInfo(type: String, grade: DGAdCacheGroupGrade) =
        ADSupport.AdInfo(type, "admob", grade, 5.0, "USD", "unit", "placement", "", false, false)

    /**
     * Polls up to 200 times at 50 ms intervals, about ten seconds in all. It idles the main looper
     * before each check so posted callbacks can run, and fails the test if the condition never
     * holds.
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
     * ToolKit, its initializers and their Koin contexts are process-wide: start them anew, closing the
     * old scopes and files, with fresh lazy injections.
     */
    private fun resetToolKit() {
        // Clears ToolKit's static isInitialized flag so the next activity launch initializes
        // again.
        ToolKit::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        // ToolKitHelper keeps its own static flags, and setting them to false makes its next start
        // behave like the first.
        listOf("sInitialized", "supportDataTrack4").forEach {
            ToolKitHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, false)
        }
        ToolKitHelper::class.java.getDeclaredField("sLogEvents").apply { isAccessible = true }.set(null, null)
        // runCatching is needed because Koin's get throws when no CoroutineScope is defined in
        // that context.
        runCatching { ToolkitKoinContext.koinApplication.koin.get<CoroutineScope>().cancel() }
        // For the statistics and event contexts, the scope is cancelled and the module is unloaded
        // and reloaded. The next get then builds new singletons instead of returning ones tied to
        // the cancelled scope.
        listOf(StatisticsKoinContext.koinApplication to statisticsModule, EventKoinContext.koinApplication to eventModule)
            .forEach { (app, module) ->
                app.koin.getOrNull<CoroutineScope>()?.cancel()
                app.koin.unloadModules(listOf(module))
                app.koin.loadModules(listOf(module))
            }
        // Ends the global Koin application so the next launch begins with none.
        GlobalContext.stopKoin()
        // Unsafe is fetched through its theUnsafe field because the lazy delegates of these
        // objects are static final fields, which Field.set refuses to write.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        listOf(ToolKit, StatisticsCoreInitializer, EventCoreInitializer).forEach { component ->
            component::class.declaredMemberProperties.forEach { property ->
                val field = runCatching { component.javaClass.getDeclaredField(property.name + "\$delegate") }.getOrNull()
                    ?.takeIf { it.type == Lazy::class.java }
                // The cast assumes the property type is a class, not a type parameter.
                val type = property.returnType.classifier as KClass<*>
                // staticFieldBase and staticFieldOffset locate the static slot. The new lazy
                // resolves the property's class from the component's Koin on first access, so it
                // sees the reloaded modules.
                if (field != null) unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field),
                    lazy { component.getKoin().get<Any>(type) })
            }
        }
    }
}
