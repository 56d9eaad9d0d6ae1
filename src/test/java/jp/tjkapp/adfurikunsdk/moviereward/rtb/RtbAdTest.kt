package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.xshield.dc
import jp.tjkapp.adfurikunsdk.adserver.AdServerStandIn
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The RTB ad against the ad server stand-in: the worker's load and the video screen it
 * starts. The worker reads its content id under a hidden dc key, so past the parameter check the
 * tests give the entry its content id under that key; the screen's onCreate stops at a hidden
 * colour string, so its later steps are driven through its MediaPlayer callbacks and the skip icon.
 * The tracking and beacon trackers read their queued URL back under a hidden key, so no tracking
 * request reaches the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RtbAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: AdServerStandIn
    private val appId = "5a1b2c3d4e5f60718293a4b5"
    /**
     * Filled by the listener from whichever thread calls it; tests compare and clear it between
     * steps.
     */
    private val events = mutableListOf<String>()

    private val listener = object : AdNetworkWorker.WorkerListener {
        override fun onPrepareSuccess(adNetworkKey: String) { events.add("prepared") }
        // Load failures carry the error code, so tests can compare them against RtbErrorType
        // codes.
        override fun onLoadFail(adNetworkError: AdNetworkError) { events.add("fail:" + adNetworkError.errorCode) }
        override fun onStartPlaying(adNetworkKey: String) { events.add("start") }
        override fun onFinishPlaying(adNetworkKey: String) { events.add("finish") }
        override fun onFailedPlaying(adNetworkKey: String, movieError: AdfurikunMovieError) { events.add("failed") }
        override fun onAdClose(adNetworkKey: String) { events.add("close") }
    }

    @Before
    fun setUp() {
        server = AdServerStandIn.start()
        ApiAccessUtil.baseUrl = server.baseUrl
        AdfurikunSdk.init(app)
        // The trackers look connectivity up under a hidden service name.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(app).setSystemService(dc.`_͎ɍɒ_`(-2047371899), manager)
    }

    @After
    fun tearDown() = server.stop()

    /** The RTB entry of the app in the stand-in's data. */
    private fun serverEntry(): JSONObject {
        val data = JSONObject(AdServerStandIn::class.java.getResourceAsStream("adinfo.json")!!.reader().readText())
        val networks = data.getJSONObject("apps").getJSONObject(appId).getJSONArray("ad_networks")
        // The RTB entry is the first network whose key starts with "7"; if there is none, first
        // throws.
        return (0 until networks.length()).map(networks::getJSONObject).first { it.optString("adnetwork_key").startsWith("7") }
    }

    /** A worker for the entry, its params extended by [params] (the hidden content id key among them). */
    private fun worker(params: Map<String, String>): AdNetworkWorker_Rtb {
        val entry = serverEntry()
        // Each extra param is put into the entry's params object, replacing any value under the
        // same key; init must then succeed.
        params.forEach { (k, v) -> entry.getJSONObject("params").put(k, v) }
        return AdNetworkWorker_Rtb(entry.getString("adnetwork_key")).also {
            it.workerListener = listener
            assertTrue(it.init(AdInfoDetail(entry, appId), null))
        }
    }

    private fun contentIdParam(id: String = "rtb-content-1") = mapOf(dc.`Əˑɓ_`(516575920) to id)

    private fun paths() = server.received.map { it.path }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Unlike the event test's helper, the condition is checked before the first idle; a
        // timeout message lists the events and request paths so far.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $events ${paths()}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun loaded(): AdNetworkWorker_Rtb = worker(contentIdParam()).also {
        // The worker must report exactly one prepared event; events is then cleared so each test
        // starts from an empty list.
        it.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared"), events)
        events.clear()
    }

    @Test
    fun loadChecksParamsFetchesContentDownloadsFilesAndReportsPrepared() {
        // The data names the content id "content_id"; the worker reads it under a hidden key.
        val entry = serverEntry()
        // The unchanged entry has no content id under the dc key, so init fails and prepareAd
        // reports INVALID_CONTENT_ID.
        val unchecked = AdNetworkWorker_Rtb("7001").also { it.workerListener = listener }
        assertFalse(unchecked.init(AdInfoDetail(entry, appId), null))
        unchecked.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("fail:" + RtbErrorType.INVALID_CONTENT_ID.code), events)
        events.clear()

        val worker = loaded()
        assertTrue(worker.isPrepared())
        val video = worker.rtbContent!!.video!!
        assertTrue(video.dlVideoPath!!.isFile)
        assertTrue(worker.rtbContent!!.optOut!!.isValid)
        // Loading fetched the content, then downloaded the video and the opt-out image.
        assertTrue(paths().containsAll(listOf("/rtb/$appId/rtb-content-1", "/rtb/files/video.mp4", "/rtb/files/optout.png")))
        // The end card is fetched only for a resource type named by a hidden string.
        assertFalse("/rtb/files/endcard.png" in paths())

        // A second load takes the cached files.
        val files = paths().count { it.startsWith("/rtb/files/") }
        events.clear()
        loaded()
        assertEquals(files, paths().count { it.startsWith("/rtb/files/") })
    }

    /** A content from the bundle whose video is at [url]. */
    private fun videoAt(url: String) = worker(contentIdParam() + (AdNetworkWorker_Rtb.KEY_CONTENT to
            JSONObject().put("video", JSONObject().put("media", JSONObject().put("high", JSONObject().put("url", url)))).toString()))

    private fun assertLoadFailsForTheVideo(worker: AdNetworkWorker_Rtb) {
        // Expects exactly one failure, a video acquisition failure, and clears events.
        worker.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("fail:" + RtbErrorType.VIDEO_ACQUISITION_FAILURE.code), events)
        events.clear()
    }

    @Test
    fun videoAnsweredWithARedirectThatIsNotFollowedIsNotLoaded() {
        val worker = videoAt(server.baseUrl + "/rtb/files/video.mp4")
        server.setFailStatus(302)
        assertLoadFailsForTheVideo(worker)
        server.setFailStatus(0)
        worker.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared"), events)
    }

    @Test
    fun videoCutShortIsNotTakenAsCachedByTheNextLoad() {
        // Each connection gets a 200 with one 10-byte chunk (chunk size a in hex) and is then
        // closed without the final empty chunk, so the video body ends early.
        val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Closing the socket makes accept throw, and runCatching ends the loop.
            runCatching {
                while (true) socket.accept().use {
                    it.getInputStream().read(ByteArray(4096))
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".toByteArray())
                }
            }
        }
        val worker = videoAt("http://127.0.0.1:${socket.localPort}/video.mp4")
        assertLoadFailsForTheVideo(worker)
        // The second load fails the same way, so the partial file from the first is not taken as a
        // cached video.
        assertLoadFailsForTheVideo(worker)
        socket.close()
    }

    @Test
    fun playStartsTheScreenWhichReportsStartFinishEndCardAndClose() {
        val worker = loaded()
        // The host activity is the SDK's current activity, so play starts the screen from it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdfurikunSdk.currentActivity = host
        worker.play()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(AdfurikunRTBAd::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(AdfurikunRTBAd::class.java, intent)
        // onCreate stops at Color.parseColor of a hidden colour string, after the video view is in.
        assertThrows(IllegalArgumentException::class.java) { controller.create() }
        val ad = controller.get()
        assertEquals(1, ad.findViewById<ViewGroup>(R.id.fl_main_content)!!.childCount)

        // onSeekComplete reports start; onCompletion then shows the clickable end card and the
        // close button and reports finish.
        ad.onSeekComplete(MediaPlayer())
        await { events.isNotEmpty() }
        assertEquals(listOf("start"), events)
        ad.onCompletion(MediaPlayer())
        val endCard = ad.findViewById<RtbEndCardView>(R.id.rtb_end_card_view)!!
        assertEquals(View.VISIBLE, endCard.visibility)
        assertTrue(endCard.isClickEnabled)
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.fl_close_button)!!.visibility)
        await { events.size == 2 }
        assertEquals(listOf("start", "finish"), events)

        // Destroying the screen reports close and the worker is no longer prepared.
        controller.destroy()
        await { events.size == 3 }
        assertEquals(listOf("start", "finish", "close"), events)
        assertFalse(worker.isPrepared())

        // A content that has started playing is not loaded again.
        events.clear()
        worker.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("fail:" + RtbErrorType.ALREADY_PLAYED_CONTENT_ID.code), events)
    }

    @Test
    fun skipConfirmedInTheDialogSendsSkipAndCloses() {
        // Setting sAdNetworkWorker directly lets the screen be built without play's intent.
        AdfurikunRTBAd.sAdNetworkWorker = loaded()
        AdfurikunSdk.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = Robolectric.buildActivity(AdfurikunRTBAd::class.java)
        assertThrows(IllegalArgumentException::class.java) { controller.create() }
        val ad = controller.get()
        ad.onSeekComplete(MediaPlayer())

        // The skip icon opens a dialog; its positive button finishes the screen and reports close
        // without a finish.
        ad.findViewById<View>(R.id.iv_skip_icon)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isFinishing)
        assertEquals(listOf("start", "close"), events)
    }

    @Test
    fun htmlEndCardIsHandedToTheWebViewAsSent() {
        // The markup holds %, # and non-ASCII characters, all of which URLs treat specially.
        val html = "<p>50% off, #1 \u65e5\u672c</p>"
        val view = RtbEndCardView(app, Robolectric.buildAttributeSet().build())
        // setup stops at the error view's hidden colour string, after the markup is loaded.
        assertThrows(IllegalArgumentException::class.java) {
            view.setup(RtbEndCard(resourceType = dc.`ʎɎǒˏ`(786815351), resource = html))
        }
        val load = shadowOf(view.getChildAt(0) as WebView).lastLoadData
        // The data is handed over base64-encoded and decodes back to the exact markup.
        assertEquals("base64", load.encoding)
        assertEquals(html, String(Base64.decode(load.data, Base64.DEFAULT)))
    }

    @Test
    fun destroyedVideoSurfaceWithNoPlayerIsLeftToTheViewToRelease() {
        AdfurikunRTBAd.sAdNetworkWorker = loaded()
        val controller = Robolectric.buildActivity(AdfurikunRTBAd::class.java)
        assertThrows(IllegalArgumentException::class.java) { controller.create() }
        val video = controller.get().findViewById<ViewGroup>(R.id.fl_main_content)!!.getChildAt(0) as TextureView
        // Returning true from onSurfaceTextureDestroyed tells the TextureView to release the
        // surface texture itself.
        assertTrue(video.surfaceTextureListener!!.onSurfaceTextureDestroyed(SurfaceTexture(0)))
    }

    @Test
    fun screenWithoutDownloadedVideoReportsTheFailureAndCloses() {
        // This worker has not loaded, so there is no downloaded video; create completes here, and
        // the screen reports the playback failure, then close, and finishes.
        val worker = worker(contentIdParam())
        AdfurikunRTBAd.sAdNetworkWorker = worker
        val ad = Robolectric.buildActivity(AdfurikunRTBAd::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isFinishing)
        assertEquals(listOf("failed", "close"), events)
    }

    @Test
    fun contentWithoutVideoFailsAsVideoFailure() {
        val content = JSONObject().put("endcard", JSONObject().put("resource_type", "StaticResource").put("resource", server.baseUrl + "/rtb/files/endcard.png"))
        // Content given under KEY_CONTENT is used without a fetch; with no video it fails as a
        // video failure, and the end card is not downloaded either.
        val worker = worker(contentIdParam() + (AdNetworkWorker_Rtb.KEY_CONTENT to content.toString()))
        worker.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("fail:" + RtbErrorType.VIDEO_ACQUISITION_FAILURE.code), events)
        assertFalse(paths().any { it.startsWith("/rtb/") })
    }

    @Test
    fun contentUnknownToTheServerIsAskedTwiceThenFails() {
        val worker = worker(contentIdParam("no-such-content"))
        worker.prepareAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("fail:" + RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code), events)
        // The unknown content is requested exactly twice before the distribution information
        // failure is reported.
        assertEquals(2, paths().count { it == "/rtb/$appId/no-such-content" })
    }
}
