/*
 * Adapts the AmoAd native video SDK to the NativeAdWorker contract. initWorker reads an app id
 * from adNetworkData, prepares the shared AMoAdNativeViewManager and builds one
 * AMoAdNativeMainVideoView with a playback listener. preload posts renderAd to the main thread,
 * which renders into that view with lazily created native and failure listeners. The first
 * successful image callback sets loaded and reports load success, after which isPrepared and setup
 * treat the view as ready. Playback start and finish are each reported at most once, and destroy
 * drops the manager, so initWorker must succeed again before preload does anything.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager
import com.xshield.dc

class NativeAdWorker_AmoAd(adNetworkKey: String) : NativeAdWorker() {
    /**
     * Returned by getAdNetworkKey and attached to every load success and failure report below.
     */
    private val networkKey : String = adNetworkKey
    /**
     * Filled from adNetworkData in initWorker; while it is null or blank, preload returns without
     * rendering.
     */
    private var appId : String? = null
    private var manager : AMoAdNativeViewManager? = null
    private var mainVideoView : AMoAdNativeMainVideoView? = null
    private var nativeListenerField : AMoAdNativeListener? = null
    private var failureListenerField : AMoAdNativeFailureListener? = null
    private var videoListenerField : AMoAdNativeMainVideoView.Listener? = null
    // Set once the main video image has been received successfully
    private var loaded : Boolean = false

    /**
     * Builds the listener on first use and then reuses it, so repeated renders pass the same
     * object; destroy clears the field, so a later call builds a fresh one.
     */
    private fun nativeListener() : AMoAdNativeListener  {
        if (null == nativeListenerField) {
            nativeListenerField = object : AMoAdNativeListener {
                override fun onClicked(sid : String, tag : String, templateView : View) {
                    LogUtil.d("adfurikun", logPrefix() + ": AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onReceived(sid : String, tag : String, templateView : View, result : AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", logPrefix() + ": AMoAdNativeListener.onReceived : " + result.name)

                    // Only failures are reported here; success is left to onImageReceived, which
                    // is the only place loaded is set.
                    if (AMoAdNativeListener.Result.Success != result) {
                        sendLoadFail(getAdNetworkKey(), 0, result.name)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, result.name))
                    }
                }

                override fun onIconReceived(sid : String, tag : String, templateView : View, result : AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", logPrefix() + ": AMoAdNativeListener.onIconReceived")
                }

                override fun onImageReceived(sid : String, tag : String, templateView : View, result : AMoAdNativeListener.Result) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`Ɏ̑ˎƓ`(-412341805) + result.name)

                    // Only image results that arrive before a success count. After Success, later
                    // callbacks are ignored. A failure leaves loaded false, so a Failure followed
                    // by a Success reports a load fail and then a load success.
                    if (!loaded) {
                        loaded = when (result) {
                            AMoAdNativeListener.Result.Success -> {
                                // The sid from the callback is stored in the ad info, and the
                                // media type is marked as movie.
                                val adInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, getAdNetworkKey(), sid)
                                adInfo.setMediaTypeStatus("Movie")
                                notifyLoadSuccess(adInfo)
                                true
                            }
                            else -> {
                                sendLoadFail(getAdNetworkKey(), 0, result.name)
                                notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, result.name))
                                false
                            }
                        }
                    }
                }
            }
        }

        return nativeListenerField as AMoAdNativeListener
    }

    private fun failureListener() : AMoAdNativeFailureListener {
        if (null == failureListenerField) {
            // Any render failure is reported as a load fail with only the network key, without a
            // reason text.
            failureListenerField = AMoAdNativeFailureListener { sid, tag, view ->
                LogUtil.d("adfurikun", logPrefix() + ": AMoAdNativeFailureListener.onFailure")
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }
        }

        return failureListenerField as AMoAdNativeFailureListener
    }

    private fun videoListener() : AMoAdNativeMainVideoView.Listener {
        if (null == videoListenerField) {
            videoListenerField = object : AMoAdNativeMainVideoView.Listener {
                override fun onStart(videoView : AMoAdNativeMainVideoView?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʎɎǒˏ`(785916479))
                    // mIsPlaying keeps repeated onStart callbacks from reporting the movie start
                    // more than once.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onFailed(videoView : AMoAdNativeMainVideoView?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getAdNetworkKey() + dc.`_̓ȏƒǑ`(1860705385))
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                }

                override fun onComplete(videoView : AMoAdNativeMainVideoView?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`_̓ȏƒǑ`(1860705385))
                    // The finished flag makes the finish report happen once, even if onComplete
                    // fires again.
                    if (!isMovieFinished()) {
                        notifyMovieFinish(true)
                        setMovieFinished(true)
                    }
                }
            }
        }

        return videoListenerField as AMoAdNativeMainVideoView.Listener
    }

    override fun destroy() {
        super.destroy()
        manager = null
        // Children and the listener are removed before the reference is dropped, so the old view
        // stops calling back into this worker.
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListenerField = null
    }

    override fun getAdNetworkKey() : String {
        return networkKey
    }

    override fun getAdNetworkName() : String {
        return "AmoAd"
    }

    override fun getNativeAdView() : View? {
        return mainVideoView
    }

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`Əˑɓ_`(516162040))
        // Without an app context this returns without notifyInitFail and without marking the SDK
        // initialized.
        val context = AdfurikunSdk.getAppContext() ?: return
        val bundle = adNetworkData
        appId = bundle?.getString(dc.`_͎ɍɒ_`(-2048020795))
        if (appId.isNullOrBlank()) {
            val errMsg = logPrefix() + dc.`_͎ɍɒ_`(-2049142419)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errMsg)
            notifyInitFail(errMsg)
            return
        }

        try {
            // The state is saved as INITIALIZING before any SDK call and reset to NOTHING only
            // after every step succeeds; an exception in between skips the reset and reports init
            // failure instead.
            FileUtil.saveAdnwState(stateOwnerId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
            AdNetworkSetting.setAmoAd(mIsTestMode)
            val manager = AMoAdNativeViewManager.getInstance(context)
            manager.prepareAd(appId, true, true)
            this.manager = manager

            mainVideoView = AMoAdNativeMainVideoView(context)
            // This tag must match the one passed to updateAd in renderAd.
            mainVideoView?.tag = "AMoAdNativeViewMainVideo"
            mainVideoView?.setListener(videoListener())
            mSdkVersion = "5.2.31"
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + ": >>>>>> sdk_version:" + mSdkVersion)
            FileUtil.saveAdnwState(stateOwnerId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
            // isSdkReady reports this flag, so it becomes true only when the whole try block
            // completes.
            mIsSdkInitialized = true
        } catch (e : Exception) {
            val errMsg = logPrefix() + dc.`Ɏ̑ˎƓ`(-412336773)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errMsg)
            notifyInitFail(errMsg)
            return
        }
    }

    override fun changeAdSize(w : Int, h : Int) {
        // Unlike setup, this resizes even before an ad has loaded.
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(w, h)
    }

    override fun isCheckParams(data : Bundle?) : Boolean {
        return AdNetworkSetting.isCheckParams(data, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun isPrepared() : Boolean {
        // Both the view and a successful image result are required; a successful onReceived alone
        // is not enough.
        val prepared : Boolean = mainVideoView != null && loaded
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + prepared)
        return prepared
    }

    override fun isProvideTestMode() : Boolean {
        return false
    }

    override fun setup(w : Int, h : Int) {
        // Before the first successful image result this does nothing.
        if (loaded) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(w, h)
        }
    }

    override fun isSdkReady() : Boolean {
        return mIsSdkInitialized
    }

    override fun preload() {
        val appId = this.appId ?: return
        if (appId.isBlank()) {
            return
        }

        // manager is null until initWorker succeeds and again after destroy.
        val manager = this.manager ?: return
        // Rendering has to happen on the main thread
        AdfurikunSdk.getMainThreadHandler()?.post { renderAd(manager) }
    }

    private fun renderAd(manager : AMoAdNativeViewManager) {
        // The base preload runs on the main thread just before the SDK render call.
        super.preload()
        // The view created in initWorker is the render target, and the results arrive through the
        // two listeners.
        manager.renderAd(appId, dc.`ʒʔ̔Ɠ`(-1399789798), mainVideoView, failureListener(), nativeListener(), null, null)
        manager.updateAd(appId,"AMoAdNativeViewMainVideo")
    }
}
