/*
 * Adapts the Fyber Inneractive banner SDK to the BannerWorker lifecycle. initWorker reads app_id
 * and placement_id from the options, starts the SDK and creates an ad spot with a view unit
 * controller. requestAd attaches a cached request listener and asks that spot for the placement.
 * On success the listener reports load info, then binds the ad view into a FrameLayout for the
 * current activity, which play and getNativeAdView depend on. destroy releases the spot and drops
 * the container and listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.xshield.dc

internal class BannerWorker_Fyber(private val adNetworkKey: String): BannerWorker() {
    /**
     * Set only by a successful load that finds a current activity and an ad view controller; while
     * null, play reports AD_NOT_READY.
     */
    private var adContainer: FrameLayout? = null

    /**
     * Stays empty until initWorker finds a non-blank placement_id; every request uses it.
     */
    private var placementId: String = ""

    /**
     * Null until initWorker succeeds, so requestAd and isPrepared quietly do nothing or report
     * false before then.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Built once by requestListener() and reused for every request until destroy clears it.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null

    private var eventsListener: InneractiveAdViewEventsListener? = null

    /**
     * Does nothing if there is no app context, so mIsSdkInitialized stays false; a null or blank
     * app_id or placement_id fails init without saving any network state.
     */
    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʒʔ̔Ɠ`(-1399505670)}")

        val ctx = AdfurikunSdk.getAppContext()

        if (ctx != null) {
            val appId = getOptions()?.getString("app_id")
            val placementID = getOptions()?.getString("placement_id")
            if (appId.isNullOrBlank() || placementID.isNullOrBlank()) {
                val errInfo = "${logPrefix()}${dc.`_͎ɍɒ_`(-2049234651)}"
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errInfo)
                notifyInitFail(errInfo)
            } else {
                // INITIALIZING is saved before setup and NOTHING after it, so the stored state
                // brackets the synchronous setup steps below.
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

                placementId = placementID

                AdNetworkSetting.setFyber()

                // The callback only logs the status; the worker does not wait for it before
                // marking itself initialized.
                InneractiveAdManager.initialize(ctx, appId) { fyberInitStatus ->
                    logInitStatus(fyberInitStatus)
                }

                // Adding an InneractiveAdViewUnitController here is what lets the success callback
                // find a view controller as the spot's selected controller.
                adSpot = InneractiveAdSpotManager.get().createSpot()
                val adController = InneractiveAdViewUnitController()
                adSpot?.addUnitController(adController)

                mSdkVersion = InneractiveAdManager.getVersion()

                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1368369468)}${mSdkVersion}")
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)

                // Set even though the SDK's own initialization result arrives later through the
                // callback above.
                mIsSdkInitialized = true
            }
        }
    }

    private fun logInitStatus(fyberInitStatus: OnFyberMarketplaceInitializedListener.FyberInitStatus) {
        LogUtil.d("adfurikun", logPrefix() + dc.`_̓ȏƒǑ`(1861081425) + fyberInitStatus.name)
    }

    override fun isCheckParams(externalOption: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(externalOption, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    /**
     * Skipped entirely, including super.requestAd(), when no spot exists.
     */
    override fun requestAd() {
        adSpot?.let { spot ->
            super.requestAd()
            val adRequest = InneractiveAdRequest(placementId)
            spot.setRequestListener(requestListener())
            spot.requestAd(adRequest)
        }
    }

    /**
     * Reflects only the spot's readiness, not whether a view container has been bound.
     */
    override fun isPrepared(): Boolean {
        val loaded = adSpot?.isReady ?: false
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + loaded)
        return loaded
    }

    /**
     * Repeated calls while already playing neither restart playback nor create another viewable
     * checker.
     */
    override fun play() {
        if (adContainer != null) {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName():String {
        return "Fyber"
    }

    override fun getNativeAdView(): View? {
        return adContainer
    }

    /**
     * Lazily creates the listener once; after destroy a new one is built on the next request.
     */
    private fun requestListener(): InneractiveAdSpot.RequestListener {
        if (requestListener == null) {

            requestListener = object : InneractiveAdSpot.RequestListener {
                // The error code name may be null; it is passed as-is to both the load-fail report
                // and the listener notification.
                override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_̓ȏƒǑ`(1861079521)}${spot?.requestedSpotId}${dc.`ʏ͔ǌɑ`(-1368330004)}${errorCode?.name}")
                    sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)
                    notifyLoadFail(AdNetworkError(adNetworkKey, error = errorCode?.name))
                }

                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_͎ɍɒ_`(-2049165515)}${spot?.requestedSpotId}")

                    // isBanner() chooses banner or rectangle info; both carry the requested spot
                    // id, which may be null.
                    val info = if (isBanner()) {
                        AdfurikunBannerAdInfo(this@BannerWorker_Fyber, adNetworkKey, spot?.requestedSpotId)
                    } else {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Fyber, adNetworkKey, spot?.requestedSpotId)
                    }
                    info.setMediaTypeStatus("Image")
                    // Load success is reported before any view is bound, so it is sent even when
                    // no activity or view controller is available.
                    notifyLoadSuccess(info)

                    val activity = AdfurikunSdk.getCurrentActivity()

                    if (activity != null) {
                        val selectedController = adSpot?.selectedUnitController
                        // Any other controller type gives null, and no listener or container is
                        // set up.
                        val adViewController = if (selectedController is InneractiveAdViewUnitController) {
                            selectedController
                        } else {
                            null
                        }

                        // The loaded banner is rendered into a container created for the current activity
                        adViewController?.let {
                            // Kept in a field so destroy can release it along with the container.
                            eventsListener = createEventsListener()
                            it.eventsListener = eventsListener

                            // Each successful load with an activity creates a new container,
                            // replacing the previous one.
                            adContainer = FrameLayout(activity)
                            it.bindView(adContainer)
                        }
                    }
                }
            }
        }

        return requestListener!!
    }

    /**
     * Returns a new listener on each call; only clicks are forwarded to the worker through
     * notifyClick, all other events are just logged.
     */
    private fun createEventsListener(): InneractiveAdViewEventsListener {
        return object : InneractiveAdViewEventsListener {
            override fun onAdExpanded(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ǌƑˎˌ`(-161916202)}${spot?.requestedSpotId}")
            }

            override fun onAdEnteredErrorState(spot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                LogUtil.d("adfurikun", logPrefix() + dc.`ʏ͔ǌɑ`(-1367874916) + spot?.requestedSpotId + dc.`_͎ɍɒ_`(-2048891083) + error?.message)
            }

            override fun onAdCollapsed(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʎɎǒˏ`(786097015)}${spot?.requestedSpotId}")
            }

            override fun onAdClicked(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ǌƑˎˌ`(-161922042)}${spot?.requestedSpotId}")
                notifyClick()
            }

            override fun onAdResized(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_̓ȏƒǑ`(1860880281)}${spot?.requestedSpotId}")
            }

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʎɎǒˏ`(786101511)}${spot?.requestedSpotId}")
            }

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1367873388)}${spot?.requestedSpotId}")
            }

            override fun onAdImpression(spot: InneractiveAdSpot?) {
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʎɎǒˏ`(786102607)}${spot?.requestedSpotId}")
            }
        }
    }

    /**
     * The base class is torn down first, then the SDK spot is destroyed and the view and listener
     * references are dropped.
     */
    override fun destroy() {
        super.destroy()
        adSpot?.destroy()
        adContainer = null
        requestListener = null
        eventsListener = null
    }
}
