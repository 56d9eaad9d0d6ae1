/*
 * Wraps Pangle app-open ads behind the AppOpenAdWorker contract. initWorker reads the app and
 * placement IDs from the options and starts the Pangle SDK; loadAd requests an ad through a cached
 * load listener; play shows the stored ad on the current activity through a cached interaction
 * callback. Pangle's load and show results are forwarded to the base class through
 * notifyLoadSuccess, notifyLoadError, notifyPlaySuccess, notifyPlayFail and notifyAdClose.
 * isSdkReady turns true only after the init callback reports success, and isPrepared only after a
 * load stores an ad. A companion field remembers the worker whose ad last reported showing, so an
 * activity teardown can still deliver a close.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest
import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * Implementation of Pangle ad delivery
 */
class AppOpenAdWorker_Pangle(
    override val adNetworkKey: String
) : AppOpenAdWorker() {
    /**
     * Placement ID used for ad loading
     */
    private var placementId: String? = null

    /**
     * Ad information loaded
     */
    private var loadedAd: PAGAppOpenAd? = null

    /**
     * Recipient to receive ad loading results
     */
    private var loadListener: PAGAppOpenAdLoadListener? = null
    /**
     * The listener is built on first access and kept in loadListener, so repeated loads reuse one
     * object. destroy clears the field, and the next access builds a new listener.
     */
    private val getLoadListener: PAGAppOpenAdLoadListener?
        get() {
            if (loadListener == null) {
                loadListener = object : PAGAppOpenAdLoadListener {
                    override fun onAdLoaded(appOpenAd: PAGAppOpenAd?) {
                        // ad loading success
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`_͎ɍɒ_`(-2049221811)}")
                        // A null ad is ignored, so neither success nor error is reported for that
                        // load.
                        if (appOpenAd != null) {
                            // The ad is stored before notifying, so isPrepared already returns
                            // true while notifyLoadSuccess runs.
                            loadedAd = appOpenAd
                            notifyLoadSuccess()
                        }
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        // ad loading failure
                        LogUtil.d(
                            dc.`_̓ȏƒǑ`(1861167593),
                            "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412183109)}$errorCode${dc.`_͎ɍɒ_`(-2048891083)}$errorMsg"
                        )
                        // Pangle's error code and message are passed on unchanged.
                        notifyLoadError(errorCode, errorMsg)
                    }
                }
            }
            return loadListener
        }

    /**
     * Recipient for a series of callbacks before, after, and during ad display
     */
    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null
    /**
     * Uses the same lazy, cached pattern as the load listener. play attaches it to each ad before
     * showing it.
     */
    private val getInteractionCallback: PAGAppOpenAdInteractionCallback?
        get() {
            if (interactionCallback == null) {
                interactionCallback = object : PAGAppOpenAdInteractionCallback {
                    override fun onAdClicked() {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1367899204)}")
                    }

                    override fun onAdDismissed() {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412182709)}")
                        // Play state is reset before the close is reported, in this order.
                        resetPlayState()
                        notifyAdClose()
                    }

                    override fun onAdShowFailed(error: PAGErrorModel) {
                        LogUtil.d(
                            dc.`_̓ȏƒǑ`(1861167593),
                            "${getLogPrefix()}${dc.`ʎɎǒˏ`(786078071)}${error.errorCode}${dc.`ʏ͔ǌɑ`(-1367816612)}${error.errorMessage}"
                        )
                        // Every show failure is reported as INTERNAL_ERROR, whatever Pangle's code
                        // is. activeWorker is not set on this path, so checkMissingCloseCallback
                        // has no worker to close for a failed show.
                        notifyPlayFail(
                            error.errorCode,
                            error.errorMessage,
                            AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                        )
                    }

                    override fun onAdShowed() {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʒʔ̔Ɠ`(-1399701022)}")
                        notifyPlaySuccess()

                        // Recording this worker lets checkMissingCloseCallback send the close if
                        // the ad's activity is destroyed without onAdDismissed arriving.
                        activeWorker = this@AppOpenAdWorker_Pangle
                    }
                }
            }
            return interactionCallback
        }

    // -----------------------------------------------------------------------
    // AppOpenAdWorker override property
    // -----------------------------------------------------------------------
    override val adNetworkName: String
        get() = "Pangle"

    // -----------------------------------------------------------------------
    // AppOpenAdWorker override function
    // -----------------------------------------------------------------------

    /**
     * Release listeners and the loaded ad
     */
    override fun destroy() {
        // Base cleanup runs first, then this worker drops its listeners and any unshown ad.
        super.destroy()

        loadListener = null
        interactionCallback = null
        loadedAd = null
    }

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʎɎǒˏ`(786240175)}")

        val context = AdfurikunSdk.appContext
        if (context != null) {
            // Both IDs come from the options bundle. If either one is missing, the SDK is never
            // started.
            val appId = getOptions()?.getString("appid")
            placementId = getOptions()?.getString(dc.`_͎ɍɒ_`(-2049201459))

            // On a null or blank ID the error is logged and sent as severe, and the method
            // returns. mIsSdkInitialized then stays false, so isSdkReady never reports ready.
            if (appId.isNullOrBlank() || placementId.isNullOrBlank()) {
                val reason = "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412183949)}"
                LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), reason)
                AdfurikunEventTracker.sendSevereError(null, reason, mGetInfo)
                return
            }

            // Mark the ad network as initializing
            FileUtil.saveAdnwState(
                this@AppOpenAdWorker_Pangle.appId,
                adNetworkKey,
                FileUtil.AdnwState.INITIALIZING
            )

            val configBuilder = PAGConfig.Builder()
            configBuilder.appId(appId)
            configBuilder.useTextureView(true)

            // Test-mode settings are applied to the builder before build, using mIsTestMode.
            AdNetworkSetting.setPangle(configBuilder, mIsTestMode)

            // Init of SDK
            PAGSdk.init(
                context,
                configBuilder.build(),
                object : PAGSdk.PAGInitCallback {
                // This flag is the only thing isSdkReady returns, so loading depends on this
                // callback.
                override fun success() {
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(
                        this@AppOpenAdWorker_Pangle.appId,
                        adNetworkKey,
                        FileUtil.AdnwState.NOTHING
                    )
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1367902948)}")
                }

                // The stored state goes back to NOTHING just as on success, but mIsSdkInitialized
                // stays false, so the worker never becomes ready.
                override fun fail(code: Int, message: String?) {
                    FileUtil.saveAdnwState(
                        this@AppOpenAdWorker_Pangle.appId,
                        adNetworkKey,
                        FileUtil.AdnwState.NOTHING
                    )
                    LogUtil.d(
                        "adfurikun",
                        "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412195973)}$code${dc.`_͎ɍɒ_`(-2048891083)}$message"
                    )
                }
            })

            // Get SDK Version
            mSdkVersion = PAGSdk.getSDKVersion().orEmpty()
            // The version is read right after init is requested, without waiting for either
            // callback.
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1368369468)}$mSdkVersion")
        }
    }

    /**
     * Check for basic parameters
     */
    override fun isCheckParams(options: Bundle?) = AdNetworkSetting.isCheckParams(
        options,
        AdfurikunAdNetwork.AdNetwork.PANGLE
    )

    /**
     * Confirm ad has been successfully loaded
     */
    override fun isPrepared(): Boolean {
        // play clears loadedAd, so this turns false after every play until the next load succeeds.
        val hasPlacementId = !placementId.isNullOrBlank()
        val result = hasPlacementId && loadedAd != null
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʒʔ̔Ɠ`(-1399474686)}$result")
        return result
    }

    /**
     * Test Mode is not provided
     */
    override val isProvideTestMode: Boolean
        get() = false

    /**
     * Set of ad video playback
     */
    override fun play() {
        super.play()
        // If there is no loaded ad or no current activity, nothing is shown and mIsPlaying stays
        // unchanged. loadedAd is still cleared below, so a new load is needed.
        loadedAd?.run {
            AdfurikunSdk.currentActivity?.run {
                mIsPlaying = true
                // The callback is attached before show, so onAdShowed and the later callbacks
                // reach this worker.
                setAdInteractionListener(getInteractionCallback)
                show(this)
            }
        }

        // The loaded ad is cleared once playback has been requested.
        loadedAd = null
    }

    // -----------------------------------------------------------------------
    // AppOpenAdWorker implementation function
    // -----------------------------------------------------------------------
    override fun isSdkReady(): Boolean {
        return mIsSdkInitialized
    }

    /**
     * Load Ad
     */
    override fun loadAd() {
        if (placementId.isNullOrBlank()) return
        // orEmpty turns the mutable nullable field into a local non-null value that cannot change
        // during the request.
        val requestPlacementId = placementId.orEmpty()
        if (requestPlacementId.isBlank()) return

        // The getter always returns a listener, so super.loadAd runs before every request made
        // here.
        getLoadListener?.run {
            super.loadAd()
            val request = PAGAppOpenRequest()
            // The timeout given to Pangle is adnwTimeout times 1000; for example, 10 becomes
            // 10000.
            request.setTimeout(adnwTimeout * 1000)

            PAGAppOpenAd.loadAd(requestPlacementId, request, this)
        }
    }

    // -----------------------------------------------------------------------
    // companion object
    // -----------------------------------------------------------------------
    companion object {
        // Worker whose ad is currently showing; notified when the ad activity
        // is destroyed without a close callback
        private var activeWorker : AppOpenAdWorker_Pangle? = null
        @JvmStatic fun checkMissingCloseCallback(destroyActivityName: String?) {
            // The close is sent only when the destroyed activity's name matches this value. A
            // dismissal that was already reported is not sent again, as notifyAdClose reports
            // once per play.
            if (dc.`ǌƑˎˌ`(-161929802) == destroyActivityName) {
                activeWorker?.notifyAdClose()
            }
            // The field is cleared on every call, matched or not, so a single activity teardown
            // uses it up and a later one cannot close the same worker again.
            activeWorker = null
        }
    }
}
