/*
 * Shows a Mintegral splash (app-open) ad full screen, using the worker that callers leave in the
 * static sAdWorker before starting this activity. onCreate checks the worker's splash handler,
 * creates an empty FrameLayout as the ad container, registers the listener and shows the ad into
 * it. The listener reports show success, failure and close back to the worker. Failure and dismiss
 * both end in teardown, which detaches the listener, clears sAdWorker and finishes. The back key
 * and touches on the activity are swallowed while the ad is up.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.xshield.dc

class AdfurikunAppOpenAdActivity : Activity() {
    private var frameLayout: FrameLayout? = null
    /**
     * Lets teardown run once, even if the SDK reports both a failure and a dismiss.
     */
    private var destroyed = false

    /**
     * The handler is read before sAdWorker is cleared, because clearing it first would leave no
     * handler whose listener could be detached.
     */
    private fun teardown() {
        if (!destroyed) {
            val handler = sAdWorker?.splashHandler
            destroyed = true
            handler?.setSplashShowListener(null)
            sAdWorker = null
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        dc.`ɔǒ̏Ȍ`(this)
        super.onCreate(savedInstanceState)
        val handler = sAdWorker?.splashHandler
        // A missing or not ready handler reports failure and closes before any layout is set; with
        // no worker left (the screen recreated after its process died) it only closes.
        if (handler == null || !handler.isReady) {
            sAdWorker?.notifyPlayFail(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            finish()
            return
        }
        // The container must be set as content before show is called, because the ad is drawn into
        // this same layout.
        frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        sAdWorker?.splashHandler?.setSplashShowListener(playListener)
        sAdWorker?.splashHandler?.show(frameLayout)
    }

    /**
     * Returning false without calling super skips Activity's default back-key handling, so the ad
     * is not closed by back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Reports every touch that reaches the activity as handled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        dc.`ɔǒ̏Ȍ`(event)
        return true
    }

    /**
     * Created during construction, so it exists before onCreate passes it to the handler.
     */
    private val playListener = object : MBSplashShowListener {
        override fun onShowSuccessed(ids: MBridgeIds?) {
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`Əˑɓ_`(516146664))
            sAdWorker?.notifyPlaySuccess()
        }

        override fun onAdTick(ids: MBridgeIds?, skipTime: Long) {
        }

        override fun onShowFailed(ids: MBridgeIds?, errorMessage: String?) {
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`Əˑɓ_`(516146144))
            sAdWorker?.notifyPlayFail(
                errorMessage = errorMessage,
                errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
            )
            teardown()
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`ʒʔ̔Ɠ`(-1399381734))
        }

        // onAdClose is called before teardown because teardown sets sAdWorker to null, after which
        // the worker could no longer be reached.
        override fun onDismiss(ids: MBridgeIds?, code: Int) {
            LogUtil.d("adfurikun", dc.`ʏ͔ǌɑ`(-1368200636))
            sAdWorker?.onAdClose()
            teardown()
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`ʎɎǒˏ`(786419111))
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`Ɏ̑ˎƓ`(-412353581))
        }
    }

    companion object {
        /**
         * Static handoff between the caller and this activity. It is read in onCreate and by every
         * listener callback, and teardown sets it to null.
         */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }
}
