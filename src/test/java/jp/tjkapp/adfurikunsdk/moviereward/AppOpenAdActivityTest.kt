package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.xshield.dc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Mintegral splash screen. The worker's init reads the unit id under a hidden dc key and stops
 * before it builds its splash handler, so each test hands the worker a handler of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val worker = AppOpenAdWorker_Mintegral("6120").also {
        it.workerListener = object : AppOpenAdWorker.WorkerListener {
            override fun onAdClose(adData: AppOpenAdData) { events.add("close") }
            override fun onStartPlaying(adData: AppOpenAdData) { events.add("start") }
            override fun onFailedPlaying(adData: AppOpenAdData, adfurikunMovieError: AdfurikunMovieError?) {
                events.add("failed ${adfurikunMovieError?.errorType}")
            }
            override fun onLoadFail(adNetworkError: AdNetworkError?) {}
            override fun onLoadSuccess(adNetworkKey: String?) {}
        }
    }

    @Before
    fun setUp() {
        // the event tracker looks connectivity up under a hidden service name (see AppOpenAdTest)
        shadowOf(app).setSystemService(dc.`_͎ɍɒ_`(-2047371899), app.getSystemService(ConnectivityManager::class.java))
    }

    /** Plays the worker from a host activity and opens the splash screen it asks for. */
    private fun playSplash(handler: MBSplashHandler): AdfurikunAppOpenAdActivity {
        worker.splashHandler = handler
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdfurikunSdk.setActivity(host)
        worker.play()
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(AdfurikunAppOpenAdActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheHandlersSplashAndReportsShownAndDismissed() {
        val handler = MBSplashHandler("placement", "unit").apply { preLoad() }
        shadowOf(Looper.getMainLooper()).idle()
        val activity = playSplash(handler)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals(1, (content.getChildAt(0) as FrameLayout).childCount)
        assertEquals(listOf("start", "close"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backDoesNotCloseTheSplash() {
        // a splash that stays on screen until the user acts on it
        val activity = playSplash(object : MBSplashHandler("placement", "unit") {
            override fun isReady() = true
            override fun show(container: ViewGroup?) {}
        })
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aHandlerNotReadyReportsTheFailureAndCloses() {
        val activity = playSplash(MBSplashHandler("placement", "unit"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed INTERNAL_ERROR"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withNoWorkerLeftTheSplashCloses() {
        // as when the screen is recreated after its process died
        AdfurikunAppOpenAdActivity.sAdWorker = null
        assertTrue(Robolectric.buildActivity(AdfurikunAppOpenAdActivity::class.java).setup().get().isFinishing)
    }
}
