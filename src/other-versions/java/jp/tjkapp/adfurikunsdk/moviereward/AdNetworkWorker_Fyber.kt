/*
 * Connects the Inneractive fullscreen ad SDK to the AdNetworkWorker lifecycle. initWorker reads
 * the app and placement ids from the ad options and starts the SDK. loadAd builds a fresh spot
 * with a fullscreen unit and video content controller and requests an ad. play attaches the event,
 * reward and video listeners and shows the unit on the current activity. SDK callbacks become the
 * base class's notify calls. The spot, content controller and four cached listeners are shared
 * state that releaseAd clears, so a new loadAd is needed after each dismissal before play can show
 * again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.VideoContentListener
import com.xshield.dc

open class AdNetworkWorker_Fyber(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Null until loadAd creates it and again after releaseAd, so isPrepared reports false in both
     * cases.
     */
    private var spot: InneractiveAdSpot? = null
    /**
     * Kept so play can attach the video listener and releaseAd can destroy it before the spot.
     */
    private var contentController: InneractiveFullscreenVideoContentController? = null
    /**
     * Empty until initWorker accepts the options; every request in loadAd uses it.
     */
    private var placementId: String = ""

    /**
     * Each listener is created on first use and reused until releaseAd nulls it, so the next load
     * or play builds new ones.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null

    private fun eventsListenerOrCreate(): InneractiveFullscreenAdEventsListener {
        if (this.eventsListener == null) {
            this.eventsListener = object : InneractiveFullscreenAdEventsListener {
                override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`Əˑɓ_`(516008800)}$spotId")
                }

                override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`Əˑɓ_`(516009312)}$spotId")
                    // Finish is reported here only for content whose isVideoAd is false; video
                    // content reports it through VideoContentListener.onCompleted, so a video ad
                    // does not report it twice.
                    if (adSpot != null) {
                        val content = adSpot.adContent
                        if (content != null && !content.isVideoAd) {
                            notifyFinishPlaying()
                        }
                    }
                    // Close is notified first, then play state is reset and the spot is destroyed;
                    // after this isPrepared is false until the next loadAd.
                    notifyAdClose()
                    resetPlayState()
                    releaseAd()
                }

                // Display errors are only logged; no failure is notified to the base class.
                override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                    LogUtil.d("adfurikun", "${logPrefix}${dc.`_͎ɍɒ_`(-2049162411)}${adSpot?.requestedSpotId}${dc.`_͎ɍɒ_`(-2048891083)}${error?.message}")
                }

                override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`_̓ȏƒǑ`(1861069025)}$spotId")
                    // Impressions are forwarded only from this callback.
                    notifyImpression()
                }

                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`ǌƑˎˌ`(-161598522)}$spotId")
                }

                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`_̓ȏƒǑ`(1861069889)}$spotId")
                }
            }
        }
        return this.eventsListener!!
    }

    private fun requestListenerOrCreate(): InneractiveAdSpot.RequestListener {
        if (this.requestListener == null) {
            this.requestListener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, code: InneractiveErrorCode?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`_̓ȏƒǑ`(1861079521)}$spotId${dc.`ʏ͔ǌɑ`(-1368330004)}${code?.name}")
                    // The failure is reported with code 0 and the SDK error name, which is null
                    // when the SDK passes no code.
                    sendLoadFail(getAdNetworkKey(), 0, code?.name, true)
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), null, code?.name))
                }

                override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                    val spotId = adSpot?.requestedSpotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`_͎ɍɒ_`(-2049165515)}$spotId")
                    // Readiness is not stored here; isPrepared reads spot.isReady directly.
                    notifyPrepareSuccess()
                }
            }
        }
        return this.requestListener!!
    }

    private fun rewardedListenerOrCreate(): InneractiveFullScreenAdRewardedListener {
        if (this.rewardedListener == null) {
            // The reward callback only logs; it triggers no notification.
            this.rewardedListener = InneractiveFullScreenAdRewardedListener { adSpot ->
                val spotId = adSpot?.requestedSpotId
                LogUtil.d("adfurikun", "${logPrefix}${dc.`_͎ɍɒ_`(-2049166515)}$spotId")
            }
        }
        return this.rewardedListener!!
    }

    private fun videoContentListenerOrCreate(): VideoContentListener {
        if (this.videoContentListener == null) {
            this.videoContentListener = object : VideoContentListener {
                override fun onCompleted() {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`ʏ͔ǌɑ`(-1368328612)}")
                    notifyFinishPlaying()
                }

                override fun onPlayerError() {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`_̓ȏƒǑ`(1861080089)}")
                    // Player errors become INTERNAL_ERROR with zero numeric codes and no message.
                    notifyFailedPlaying(0, null, 0, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                // Progress updates are ignored.
                override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) {}
            }
        }
        return this.videoContentListener!!
    }

    /**
     * The content controller is destroyed before the spot. Called from destroy, loadAd and
     * onAdDismissed.
     */
    private fun releaseAd() {
        this.contentController?.destroy()
        this.contentController = null
        this.spot?.destroy()
        this.spot = null
        this.requestListener = null
        this.eventsListener = null
        this.videoContentListener = null
        this.rewardedListener = null
    }

    /**
     * Sets the SDK-wide video mute flag from the SDK sound option: ENABLE unmutes, DISABLE mutes.
     * play calls it just before each show.
     */
    private fun applySoundSetting() {
        val soundStatus = AdfurikunMovieOptions.getSoundStatus()
        val mute = when (soundStatus) {
            AdfurikunSdk.Sound.ENABLE -> false
            AdfurikunSdk.Sound.DISABLE -> true
            // Any other sound status leaves the mute state unchanged.
            else -> return
        }
        InneractiveAdManager.setMuteVideo(mute)
    }

    override fun destroy() {
        super.destroy()
        releaseAd()
    }

    override fun getAdNetworkKey(): String = this.adNetworkKey

    override fun getAdNetworkName(): String = "Fyber"

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`ʒʔ̔Ɠ`(-1399505670)}")
        // Without an app context the method returns silently and no init error is notified.
        val appContext: Context? = AdfurikunSdk.getAppContext()
        if (appContext != null) {
            val appId = getAdOptions()?.getString("app_id")
            val placement = getAdOptions()?.getString("placement_id")
            // Both ids must be present and non-blank; otherwise an init error is notified and no
            // state is saved.
            if (appId != null && !appId.isBlank() &&
                placement != null && !placement.isBlank()) {
                // The state goes to INITIALIZING and back to NOTHING as soon as initialize
                // returns. mIsSdkInitialized is set only inside the callback, independently of
                // that state.
                FileUtil.saveAdnwState(this.stateContext, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                this.placementId = placement
                AdNetworkSetting.setFyber()
                InneractiveAdManager.initialize(appContext, appId, OnFyberMarketplaceInitializedListener { initializationStatus ->
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix}${dc.`_̓ȏƒǑ`(1861081425)}${initializationStatus.name}")
                    // isSdkInitialized reads this flag.
                    mIsSdkInitialized = true
                })
                // The version is read right after initialize is called, whether or not its
                // callback has run yet.
                this.mSdkVersion = InneractiveAdManager.getVersion()
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${this.logPrefix}${dc.`ʏ͔ǌɑ`(-1368369468)}${this.mSdkVersion}")
                FileUtil.saveAdnwState(this.stateContext, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                return
            }
            val error = "$logPrefix${dc.`ǌƑˎˌ`(-161594546)}"
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), error)
            notifyInitError(error)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean =
        AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)

    /**
     * True only when a spot exists and the SDK reports it ready. For example, after a dismissal
     * the spot is null, so this returns false.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = this.spot?.isReady == true
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${this.logPrefix}${dc.`ʒʔ̔Ɠ`(-1399474686)}$isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean = false

    override fun play() {
        super.play()
        // Without a current activity nothing is shown.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        // If the spot is null or its selected controller is not a fullscreen one, the block is
        // skipped and mIsPlaying stays unchanged.
        val unitController = spot?.selectedUnitController as? InneractiveFullscreenUnitController
        if (unitController != null) {
            unitController.setEventsListener(eventsListenerOrCreate())
            // The rewarded listener is attached only for rewarded placements.
            if (this.isRewardedEnabled) {
                unitController.setRewardedListener(rewardedListenerOrCreate())
            }
            // Uses the content controller created by the same loadAd; if releaseAd has run since,
            // no video listener is attached.
            contentController?.setEventsListener(videoContentListenerOrCreate())
            applySoundSetting()
            unitController.show(activity)
            // Set only after show is called, not when the ad actually appears.
            mIsPlaying = true
        }
    }

    protected override fun isSdkInitialized(): Boolean = mIsSdkInitialized

    protected override fun loadAd() {
        // A new spot is created on every load, so each request gets its own spot. The previous
        // spot and its content controller are destroyed first.
        releaseAd()
        // Every load creates its own spot, so each request has a separate spot.
        spot = InneractiveAdSpotManager.get().createSpot()
        val unitController = InneractiveFullscreenUnitController()
        val videoController = InneractiveFullscreenVideoContentController()
        this.contentController = videoController
        // The video controller is attached to the unit here; the unit is added to the spot only
        // after super.loadAd has run.
        unitController.addContentController(videoController)
        val newSpot = this.spot
        if (newSpot != null) {
            // The base load step runs only when a spot was created.
            super.loadAd()
            newSpot.addUnitController(unitController)
            val request = InneractiveAdRequest(this.placementId)
            newSpot.setRequestListener(requestListenerOrCreate())
            // The outcome arrives asynchronously through the request listener: success, or a
            // failure reported with the SDK error name.
            newSpot.requestAd(request)
        }
    }

}
