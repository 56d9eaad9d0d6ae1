package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.xshield.dc
import java.io.File
import java.time.Duration
import jp.tjkapp.adfurikunsdk.adserver.AdServerStandIn
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase.TrackerType
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsFailedEventTrackerBase
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.GlossomAdsEventTracker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Event sending against the ad server stand-in. The queue reads its entries back under hidden dc
 * keys that the stand-in dc answers as numbers, so the send, retry and failed-tracker tests put
 * entries in that form themselves; likewise connectivity is looked up under a dc service name.
 */
// A sandbox of its own: AdfurikunEventTracker and each named queue keep the app (and so the queue
// folder) of the first test that makes them, so queue files are read from the queue's own path.
@Config(instrumentedPackages = ["jp.tjkapp.adfurikunsdk.adserver"])
@RunWith(RobolectricTestRunner::class)
class EventSendingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: AdServerStandIn
    /**
     * The first three dc values are the keys entry writes for an entry's URL, body and retry
     * count; suffix is what a queue name gets at the end to form its file name in the cache
     * folder, as the file checks below use it.
     */
    private val urlKey = dc.`ʏ͔ǌɑ`(-1369480748)
    private val paramKey = dc.Əˑɓ_(516209056)
    private val retryKey = dc.`ʒʔ̔Ɠ`(-1399824454)
    private val suffix = dc.`ʏ͔ǌɑ`(-1367959092)
    /**
     * nanoTime makes each test's queue names its own, so a named queue instance or file left by an
     * earlier test is not picked up again.
     */
    private val name = "t" + System.nanoTime()

    @Before
    fun setUp() {
        server = AdServerStandIn.start()
        ApiAccessUtil.baseUrl = server.baseUrl
        AdfurikunSdk.init(app)
        setOnline(true)
    }

    @After
    fun tearDown() = server.stop()

    private fun setOnline(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Online means capabilities with Wi-Fi transport on the active network; offline sets null
        // capabilities for it.
        val caps = if (online) ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        } else null
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
        // The same manager is also registered under the dc service name, where the trackers look
        // connectivity up.
        shadowOf(app).setSystemService(dc.`_͎ɍɒ_`(-2047371899), manager)
    }

    /** Runs the main looper until cond holds (trackers run on their own threads, HTTP on others). */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // The main looper is idled before each check so that callbacks posted from other
            // threads have run; the loop gives up after 5 s.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Steps the clock a second at a time; returns the seconds at which a request went out. */
    private fun arrivals(looper: Looper, seconds: Int): List<Int> {
        Thread.sleep(100)
        return (1..seconds).filter {
            val before = server.received.size
            shadowOf(looper).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            shadowOf(looper).idle()
            server.received.size > before
        }
    }

    private fun queueEntries(queueName: String): List<JSONObject> {
        // The file is found through the queue's own filePath, so the test reads the path the queue
        // actually uses; no file means no entries.
        val file = File(GlossomAdsFileBasedQueue.getInstance(queueName, app, null, null)!!.filePath)
        if (!file.exists()) return emptyList()
        // Entries are joined by a dc separator; blank pieces, such as one after a trailing
        // separator, are dropped.
        return file.readText().split(dc.`_͎ɍɒ_`(-2049286515)).filter { it.isNotBlank() }.map { JSONObject(it) }
    }

    /**
     * The body is a JSON string with the id and an empty event object; extra is added last, so a
     * key in it overrides one of the three.
     */
    private fun entry(id: String, retryCount: Int, extra: Map<String, String> = emptyMap()) = JSONObject(
        mapOf(urlKey to server.baseUrl + "/event", paramKey to JSONObject().put("id", id).put("event", JSONObject()).toString(),
            retryKey to retryCount.toString()) + extra)

    /**
     * Keeps each finish's success flag and each max-retry hand-over's URL and retry count, in
     * arrival order; the other callbacks are ignored.
     */
    private class Calls : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        val finished = mutableListOf<Boolean>()
        val maxRetry = mutableListOf<Pair<String?, Int>>()
        override fun onStartEvent(url: String?, uniqueId: String?) {}
        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) { finished.add(isSuccess) }
        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {}
        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int) {
            maxRetry.add(url to retryCount)
        }
    }

    /** The event tracker's set-up (GlossomAdsEventTracker), under a queue name of its own. */
    private inner class Tracker(queue: String = name) : GlossomAdsEventTrackerBase(TrackerType.EVENT, queue, queue, queue, 10, 2, 4, GlossomAdsLoader.HttpMethod.POST) {
        /**
         * The handler's looper lets tests idle or step this tracker's own thread.
         */
        val looper: Looper get() = getHandler()!!.looper
        /**
         * Posting to the tracker's handler runs the queue add and sendNextEvent on its thread, in
         * the order the events were added.
         */
        fun add(event: JSONObject) = getHandler()!!.post { getQueue()!!.add(event); sendNextEvent() }
    }

    /** The failed-event tracker's set-up (GlossomAdsFailedEventTracker). */
    private inner class FailedTracker : GlossomAdsFailedEventTrackerBase(TrackerType.EVENT, name + "f", name + "f", name + "f", 20, 2, 4, GlossomAdsLoader.HttpMethod.POST) {
        val looper: Looper get() = getHandler()!!.looper
    }

    @Test
    fun eventTrackerQueuesAppInitInfoAndSevereEventsForTheServerDestinations() {
        // Offline from the start, so nothing the trackers queue can be sent during this test.
        setOnline(false)
        val appId = "5a1b2c3d4e5f60718293a4b5"
        val getInfo = GetInfo(appId, "ua", 27, "session-1")
        var failed = 0
        var adInfo: AdInfo? = null
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateFail(failType: Int, reason: String?, e: Exception?) { failed = failType }
            override fun updateSuccess(adInfo: AdInfo?) { adInfo.let { a -> setInfo(a) } }
            fun setInfo(a: AdInfo?) { adInfo = a }
        })
        // A 500 makes the first fetch fail with FAIL_REQUEST; status 0 ends the failures, as the
        // next fetch then succeeds with three detail entries.
        server.setFailStatus(500)
        getInfo.forceUpdate()
        await { failed != 0 }
        assertEquals(GetInfo.FAIL_REQUEST, failed)
        server.setFailStatus(0)
        getInfo.forceUpdate()
        await { adInfo != null }
        assertEquals(3, adInfo!!.adInfoDetailArray.size)

        val sent = mutableListOf<String>()
        AdfurikunEventNotification.listener = AdfurikunEventNotification.Listener { _, type, _ -> sent.add(type) }
        AdfurikunEventTracker.sendAppInit(getInfo = getInfo)
        AdfurikunEventTracker.sendInfo(getInfo, "memory", org.json.JSONArray())
        AdfurikunEventTracker.sendSevereError(message = "broken", appId = appId)
        assertEquals(listOf("app_init", "info", "severe"), sent)

        // Offline, the tracker keeps them in its queue file, each with its destination and body,
        // after the report of the failed fetch that GetInfo sent on its success.
        val queued = mutableListOf<JSONObject>()
        // The queue file is re-read on each poll until it holds four entries, since the tracker
        // writes it on its own thread.
        await { queued.apply { clear(); addAll(queueEntries(dc.Əˑɓ_(518792032))) }.size == 4 }
        assertEquals(listOf("/event", "/event", "/event", "/event/severe").map { server.baseUrl + it }, queued.map { it.getString("url") })
        assertTrue(queued[0].getString("pramString").contains("getinfo_fail"))
        val appInit = JSONObject(queued[1].getString("pramString"))
        assertEquals(appId, appInit.getJSONObject("app").getString(dc.`ʒʔ̔Ɠ`(-1397233678)))
        assertEquals("app_init", appInit.getJSONObject("event").getString(dc.`_̓ȏƒǑ`(1858505545)))
        assertTrue(server.received.none { it.method == "POST" })
    }

    @Test
    fun queuedEventsAreSentInOrderAndRemovedOnSuccess() {
        val tracker = Tracker()
        val calls = Calls()
        tracker.setGlossomAdsEventListener(calls)
        tracker.add(entry("e1", 0, mapOf("bodyCompression" to "1")))
        tracker.add(entry("e2", 0))
        await { calls.finished.size == 2 }
        assertEquals(listOf(true, true), calls.finished)
        assertEquals(listOf("e1", "e2"), server.received.map { JSONObject(it.body).getString("id") })
        // The file empties after the successes are reported, so it is polled as well.
        await { queueEntries(name).isEmpty() }
    }

    @Test
    fun failedSendIsRetriedWithGrowingDelaysThenHandedToTheFailedTracker() {
        server.setFailStatus(500)
        val failed = FailedTracker()
        val tracker = Tracker()
        // The listener delegates to a Calls but hands the event to the failed tracker when retries
        // run out, recording the count it was given.
        val calls = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener by Calls() {
            var handedOver = 0
            override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, paramString: String?, bodyCompression: Int) {
                handedOver = retryCount
                failed.enqueue(url, uniqueId, retryCount, paramString, bodyCompression)
            }
        }
        tracker.setGlossomAdsEventListener(calls)
        tracker.add(entry("e1", 0))
        // Once the first request is in, arrivals counts from zero: retry n goes out (n−1)×2 s plus
        // the 10 s timeout after the previous one, so 0+10=10, 10+2+10=22, 22+4+10=36 and
        // 36+6+10=52.
        await { server.received.size == 1 }
        // Each retry waits retryCount * 2 s, then the resend of the same event the 10 s timeout.
        assertEquals(listOf(10, 22, 36, 52), arrivals(tracker.looper, 70))
        // Five requests carry retry_count 0 to 4: the first send and four retries, after which the
        // event is handed over with count 4.
        assertEquals(listOf(0, 1, 2, 3, 4), server.received.map {
            JSONObject(it.body).getJSONObject("event").getJSONObject("status").getInt("retry_count") })
        await { calls.handedOver == 4 }

        val now = System.currentTimeMillis()
        await { queueEntries(name + "f").size == 1 }
        val stored = queueEntries(name + "f")[0]
        assertEquals(server.baseUrl + "/event", stored.getString("url"))
        assertEquals("4", stored.getString("retryCount"))
        // The stored entry keeps the last retry count and gets a next retry time 55 to 65 s after
        // the hand-over.
        assertTrue(stored.getString("next_retry_time").toLong() in now + 55_000..now + 65_000)
    }

    @Test
    fun failedTrackerResendsDueEventsAtStartAndDropsThemAfterItsLimit() {
        server.setFailStatus(500)
        val past = (System.currentTimeMillis() - 1).toString()
        val later = (System.currentTimeMillis() + 3_600_000).toString()
        // The failed queue's file is written before FailedTracker exists, so the tracker starts
        // from it: "due" is past its retry time with count 4, "later" is an hour ahead.
        File(app.cacheDir, name + "f" + suffix).writeText(
            entry("due", 4, mapOf("next_retry_time" to past)).toString() + "#ADFURIKUN_EVENT_QUEUE" +
                entry("later", 0, mapOf("next_retry_time" to later)).toString())
        val failed = FailedTracker()
        val calls = Calls()
        failed.setGlossomAdsEventListener(calls)
        // The due entry is resent as the tracker starts, then once more 20 s later; that second
        // failure is reported as an unsuccessful finish and the entry is dropped without a
        // max-retry call.
        await { server.received.size == 1 }
        assertEquals(listOf(20), arrivals(failed.looper, 90))
        assertEquals(listOf(false), calls.finished)
        assertEquals(listOf("due", "due"), server.received.map { JSONObject(it.body).getString("id") })
        assertTrue(calls.maxRetry.isEmpty())
        // The entry whose time has not come is neither sent nor removed.
        assertEquals(listOf("later"), queueEntries(name + "f").map { JSONObject(it.getString(paramKey)).getString("id") })
    }

    @Test
    fun fullQueueKeepsItsOldestPartAndMovesTheNewestToABackupFile() {
        setOnline(false)
        // With at most four entries and 40 to remain, five offline sends overflow the queue.
        FileUtil.saveEventQueueSetting(JSONObject().put("max_queueing_size", 4).put("remain_percentage", 40))
        val tracker = Tracker()
        (1..5).forEach { tracker.sendEvent(server.baseUrl, "{\"id\":\"e$it\"}") }
        shadowOf(tracker.looper).idle()
        // The main file keeps the three oldest entries; the two newest go to a backup file.
        assertEquals(listOf("e1", "e2", "e3"), queueEntries(name).map { JSONObject(it.getString("pramString")).getString("id") })
        val backup = app.cacheDir.listFiles()!!.single { it.name.startsWith(name + "_backup_") }
        // The backup's queue name is its file name without the suffix, so it can be opened through
        // getInstance like any queue.
        assertEquals(listOf("e4", "e5"), queueEntries(backup.name.removeSuffix(suffix)).map { JSONObject(it.getString("pramString")).getString("id") })

        // With 0 remaining, overflowing leaves neither a queue file nor a backup file.
        FileUtil.saveEventQueueSetting(JSONObject().put("remain_percentage", 0))
        val clearing = Tracker("c$name")
        (1..5).forEach { clearing.sendEvent(server.baseUrl, "{\"id\":\"e$it\"}") }
        shadowOf(clearing.looper).idle()
        assertFalse(File(app.cacheDir, "c$name$suffix").exists())
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("c${name}_backup_") })
    }

    @Test
    fun fullDiscardedQueueKeepsItsNewestPart() {
        FileUtil.saveEventQueueSetting(JSONObject().put("max_queueing_size", 4).put("remain_percentage", 40))
        val tracker = GlossomAdsEventTracker()
        // GlossomAdsEventTracker is not one of the inner subclasses here, so its handler is
        // reached through reflection.
        val looper = (GlossomAdsEventTrackerBase::class.java.getDeclaredMethod("getHandler").apply { isAccessible = true }.invoke(tracker) as Handler).looper
        val discarded = GlossomAdsFileBasedQueue.getInstance(dc.Əˑɓ_(516197720), app, null, null)!!
        // The discarded queue's name does not depend on the test, so it is cleared first.
        discarded.clear()
        (1..5).forEach { tracker.addDiscardedEvent("{\"id\":\"e$it\"}") }
        shadowOf(looper).idle()
        // Unlike the event queue above, the discarded queue keeps its two newest entries under the
        // same settings.
        assertEquals(listOf("e4", "e5"), discarded.map { JSONObject(it.getString("pramString")).getString("id") })
    }

    @Test
    fun entryAddedBeforeTheRestoreKeepsTheStoredEntries() {
        File(app.cacheDir, "r$name$suffix").writeText(entry("e1", 0).toString() + "#ADFURIKUN_EVENT_QUEUE" + entry("e2", 0))
        val queue = GlossomAdsFileBasedQueue.getInstance("r$name", app, Handler(Looper.getMainLooper()), null)!!
        // The restore from file runs on the main-looper handler, so this add happens before it;
        // the entry added first stays ahead of the restored e1 and e2.
        queue.add(entry("e3", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("e3", "e1", "e2"), queue.map { JSONObject(it.getString(paramKey)).getString("id") })
    }
}
