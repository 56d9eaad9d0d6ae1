package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.xshield.dc
import java.util.Locale
import jp.tjkapp.adfurikunsdk.adserver.AdServerStandIn
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError.MovieErrorType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * App-open ads through the public API against the ad server stand-in. The network names that pick
 * a worker class are hidden dc strings, so no worker is found for any network: each load tries
 * the networks in the order of its delivery mode (seen in the log) and ends in OUT_OF_STOCK.
 */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: AdServerStandIn
    private val locale = Locale.getDefault()
    private val events = mutableListOf<String>()
    private val listener = object : AdfurikunAppOpenAdListener {
        override fun onPrepareSuccess(appId: String?) { events.add("success") }
        override fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?) { events.add("${error?.errorType}") }
        override fun onStartPlaying(data: AppOpenAdData) { events.add("start") }
        override fun onAdClose(data: AppOpenAdData) { events.add("close") }
        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) { events.add("play ${error?.errorType}") }
    }

    @Before
    fun setUp() {
        Locale.setDefault(Locale.JAPAN)
        server = AdServerStandIn.start()
        ApiAccessUtil.baseUrl = server.baseUrl
        // The event tracker, which the constructor starts, looks connectivity up under a hidden
        // service name; without this its class init fails (as it does outside the tests).
        shadowOf(app).setSystemService(dc.`_͎ɍɒ_`(-2047371899), app.getSystemService(ConnectivityManager::class.java))
    }

    @After
    fun tearDown() {
        server.stop()
        Locale.setDefault(locale)
    }

    private fun ad(appId: String) = AdfurikunAppOpenAd(appId, app).also { it.setAdfurikunAppOpenAdListener(listener) }

    /** Runs the main looper until count events have come (ad info answers come from another thread). */
    private fun awaitEvents(count: Int): List<String> {
        val end = System.nanoTime() + 5_000_000_000L
        while (events.size < count && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return events.toList()
    }

    /** The networks a load tried, in order, from the waterfall's log. */
    private fun tried(): List<String> = ShadowLog.getLogsForTag("adfurikun").map { it.msg }
        .filter { it.startsWith("作成対象: ") }.map { it.removePrefix("作成対象: ") }
        .also { ShadowLog.reset() }

    @Test
    fun loadAndPlayAreRefusedForABadIdOfflineAndBeforeAnAdIsReady() {
        ad("bad id!").load(1000)
        val ad = ad("appopenwaterfall")
        ad.play(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ad.load(1000)
        assertEquals(listOf("INVALID_APP_ID", "play AD_NOT_READY", "NETWORK_DISCONNECT"), events)
    }

    @Test
    fun aFailingAdServerGivesApiRequestFailure() {
        server.setFailStatus(500)
        ad("appopenwaterfall").load(60_000)
        assertEquals(listOf("API_REQUEST_FAILURE"), awaitEvents(1))
    }

    @Test
    fun aSecondLoadWhileLoadingIsRefusedAndEachLoadEndsOnce() {
        val ad = ad("appopenwaterfall")
        ad.load(60_000)
        ad.load(60_000)
        assertEquals(listOf("ALREADY_LOADING", "OUT_OF_STOCK"), awaitEvents(2))
        ad.initialize()
        assertFalse(ad.isPrepared())
        ad.play(Robolectric.buildActivity(Activity::class.java).setup().get())
        ad.load(60_000)
        assertEquals(listOf("ALREADY_LOADING", "OUT_OF_STOCK", "play AD_NOT_READY", "OUT_OF_STOCK"), awaitEvents(4))
        ad.destroy()
    }

    @Test
    fun noAdNetworkEndsTheLoadSoTheNextLoadRuns() {
        val ad = ad("appopennonetwork")
        ad.load(1000)
        assertEquals(listOf("NO_AD_NETWORK"), awaitEvents(1))
        ad.load(1000)
        assertEquals(listOf("NO_AD_NETWORK", "NO_AD_NETWORK"), awaitEvents(2))
    }

    @Test
    fun playbackCapsRefuseLoadsByFrequencyAndInterval() {
        val ad = ad("appopencaps")
        FileUtil.savePlaybackFrequencyInterval("appopencaps")
        // interval 3: after one play the next two loads are refused, the third runs
        ad.load(60_000)
        awaitEvents(1)
        ad.load(60_000)
        awaitEvents(2)
        ad.load(60_000)
        assertEquals(listOf("SHORT_INTERVAL", "SHORT_INTERVAL", "OUT_OF_STOCK"), awaitEvents(3))
        FileUtil.savePlaybackFrequency("appopencaps")
        FileUtil.savePlaybackFrequency("appopencaps")
        ad.load(60_000)
        assertEquals("EXCEED_FREQUENCY", awaitEvents(4)[3])
    }

    @Test
    fun networksAreTriedInTheOrderOfTheDeliveryMode() {
        // waterfall: highest weight for the country first
        ad("appopenwaterfall").load(60_000)
        awaitEvents(1)
        assertEquals(listOf("6120", "6019", "6017"), tried())
        // hybrid: the weighted networks at random by weight, then the one without a weight for JP
        ad("appopenhybrid").load(60_000)
        awaitEvents(2)
        val hybrid = tried()
        assertEquals(setOf("6017", "6019"), hybrid.take(2).toSet())
        assertEquals(listOf("6120"), hybrid.drop(2))
        // random: drawn by weight without repeats; weight 0 is never drawn
        ad("appopenrandom").load(60_000)
        assertEquals(listOf("OUT_OF_STOCK", "OUT_OF_STOCK", "OUT_OF_STOCK"), awaitEvents(3))
        val random = tried()
        assertEquals(2, random.size)
        assertEquals(setOf("6017", "6019"), random.toSet())
    }
}
