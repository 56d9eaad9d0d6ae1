/*
 * Adapts the IronSource demand-only banner SDK to the BannerWorker lifecycle. initWorker reads the
 * app key and instance id from parameters and starts the SDK. loadBanner then builds a fresh
 * banner layout, attaches a listener and asks the SDK to load into it. The layout sits in a
 * companion-level weak reference shared by all instances, and a static counter compared with each
 * worker's loadSerial decides which worker may tear it down. Listener callbacks act only when the
 * reported instance id equals this worker's, so a worker whose initWorker never stored an id
 * ignores every callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import com.xshield.dc
import java.lang.ref.WeakReference

open class BannerWorker_IronSource(private val adNetworkKey: String) : BannerWorker() {
    
    companion object {

        /**
         * Shared by every instance and replaced on each loadBanner, so the most recent load wins
         * for all workers; weak, so the layout can be collected once nothing else holds it.
         */
        private var bannerLayoutRef: WeakReference<View> = WeakReference(null)
        /**
         * Bumped once per worker whose initWorker finds an app key; destroy compares it with
         * loadSerial.
         */
        private var instanceCounter: Long = 0

    }

    /**
     * Snapshot of instanceCounter taken in initWorker. For example, the third worker to initialize
     * gets 3, and its destroy releases the shared layout only while the counter is still 3.
     */
    private var loadSerial: Long = 0
    /**
     * Null until initWorker runs; while null or blank, every listener callback below is ignored.
     */
    private var bannerInstanceId: String? = null
    /**
     * Set true only in onBannerAdLoaded; together with a live shared layout it gates isPrepared
     * and play.
     */
    private var isBannerLoaded: Boolean = false

    override fun destroy() {
        super.destroy()

        // The banner layout is shared; only the most recently initialized worker releases it
        if (instanceCounter == loadSerial) {
            // The shared reference is typed as View, so it is cast back; the result is null if the
            // layout was collected or already released.
            val bannerLayout = bannerLayoutRef.get() as ISDemandOnlyBannerLayout?
            if (bannerLayout != null) {

                // The listener is detached before the SDK banner is destroyed, so no further
                // callback reaches this worker.
                bannerLayout.removeBannerListener()

                IronSource.destroyISDemandOnlyBanner(bannerInstanceId)
            }
            // Cleared even when the reference was already empty.
            bannerLayoutRef = WeakReference(null)
        }
    }


    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun getNativeAdView(): View? {
        return bannerLayoutRef.get()
    }

    /**
     * Does nothing without a current activity. A missing app key reports init failure. Otherwise
     * it marks the state INITIALIZING, reserves a serial, stores the instance id and starts
     * asynchronous SDK init; either init callback returns the state to NOTHING.
     */
    override fun initWorker() {

        val tag = dc.`_̓ȏƒǑ`(1861167593)
        var message: String

        message = logHeader + dc.`ʎɎǒˏ`(786240175)
        LogUtil.d(tag, message)

        val activity = AdfurikunSdk.currentActivity
        if (activity != null) {

            val appKey = parameters?.getString(dc.`ǌƑˎˌ`(-161577298))
            if (appKey != null) {

                FileUtil.saveAdnwState(appId, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

                // For example, the counter goes from 2 to 3 and this worker's loadSerial becomes
                // 3.
                instanceCounter ++
                loadSerial = instanceCounter

                val instanceId = parameters?.getString(dc.`_̓ȏƒǑ`(1860836265))
                bannerInstanceId = instanceId

                AdNetworkSetting.setIronSource()

                // The request lists the rewarded and interstitial legacy formats alongside banner.
                val request = InitRequest.Builder(appKey)
                    .withLegacyAdFormats(listOf(
                        IronSourceAds.AdFormat.REWARDED,
                        IronSourceAds.AdFormat.INTERSTITIAL,
                        IronSourceAds.AdFormat.BANNER))
                    .build()

                IronSourceAds.init(activity, request, object : InitListener {
                    override fun onInitFailed(error: IronSourceError) {
                        FileUtil.saveAdnwState(appId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                        val message = logHeader + dc.`ʒʔ̔Ɠ`(-1399513230) + error.errorCode + dc.`_͎ɍɒ_`(-2048891083) + error.errorMessage
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                    }
                    override fun onInitSuccess() {
                        // Only place mIsSdkInitialized becomes true, which backs isSdkInitialized.
                        mIsSdkInitialized = true
                        FileUtil.saveAdnwState(appId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                        val message = logHeader + dc.`ʎɎǒˏ`(786286431)
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                    }
                })

                // Read right after init is requested, without waiting for either init callback.
                mSdkVersion = IronSourceAds.getSdkVersion()
                message = logHeader + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion
                LogUtil.d(tag, message)

            } else {
                message = logHeader + dc.`ʏ͔ǌɑ`(-1367918588)
                LogUtil.e(tag, message)
                notifyInitFail(message)

            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isPrepared(): Boolean {
        // The shared layout may come from a later worker's load, so a true result means a layout
        // exists and this worker saw its own load succeed.
        val result = (bannerLayoutRef.get() != null) && isBannerLoaded
        val message = logHeader + dc.`ʒʔ̔Ɠ`(-1399474686) + result
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
        return result
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        if ((bannerLayoutRef.get() != null) && isBannerLoaded) {
            // When outputPlayFailure returns true, neither the show notice nor the viewable
            // checker is started.
            if (!outputPlayFailure()) {
                notifyWillShow(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override val isSdkInitialized: Boolean
        get() = mIsSdkInitialized

    /**
     * Requires a current activity, otherwise nothing happens. It destroys the previous demand-only
     * banner for this instance id and drops the shared reference before creating a RECTANGLE- or
     * BANNER-sized layout.
     */
    override fun loadBanner() {
        val activity = AdfurikunSdk.currentActivity
        if (activity != null) {

            super.loadBanner()

            mIsLoading = true

            IronSource.destroyISDemandOnlyBanner(bannerInstanceId)
            bannerLayoutRef = WeakReference(null)

            val size = if (isRectangle) ISBannerSize.RECTANGLE else ISBannerSize.BANNER
            val bannerLayout = IronSource.createBannerForDemandOnly(activity, size)

            bannerLayout.setBannerDemandOnlyListener(object: ISDemandOnlyBannerListener {
                override fun onBannerAdClicked(instanceId: String?) {
                    val adInstanceId = bannerInstanceId
                    // The SDK reports events by instance id, and this filter drops events for any
                    // other instance.
                    if (!adInstanceId.isNullOrBlank() && (instanceId == adInstanceId)) {
                        val message = logHeader + dc.`_͎ɍɒ_`(-2049243723) + instanceId
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                        notifyClick()
                    }
                }

                override fun onBannerAdLeftApplication(instanceId: String?) {
                    val adInstanceId = bannerInstanceId
                    if (!adInstanceId.isNullOrBlank() && (instanceId == adInstanceId)) {
                        val message = logHeader + dc.`_͎ɍɒ_`(-2049243219) + instanceId
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                    }

                }

                override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                    val adInstanceId = bannerInstanceId
                    if (!adInstanceId.isNullOrBlank() && (instanceId == adInstanceId)) {
                        val message = logHeader + dc.`ǌƑˎˌ`(-161907570) + instanceId + dc.`ʏ͔ǌɑ`(-1368330004) + error?.errorCode + dc.`ʏ͔ǌɑ`(-1367816612) + error?.errorMessage
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)

                        // A null error becomes code 0 and an empty message in both the report and
                        // the failure notice.
                        sendLoadFail(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "")
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                    }
                }

                override fun onBannerAdLoaded(instanceId: String?) {
                    val adInstanceId = bannerInstanceId
                    if (!adInstanceId.isNullOrBlank() && (instanceId == adInstanceId)) {
                        val message = logHeader + dc.`Əˑɓ_`(516353952) + instanceId
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)

                        val nativeAdInfo = if (isRectangle) {
                            AdfurikunRectangleAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), bannerInstanceId)
                        } else {
                            AdfurikunBannerAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), bannerInstanceId)
                        }
                        notifyLoadSuccess(nativeAdInfo)

                        // Set after notifyLoadSuccess, so isPrepared still returns false during
                        // that call.
                        isBannerLoaded = true
                    }
                }

                override fun onBannerAdShown(instanceId: String?) {
                    val adInstanceId = bannerInstanceId
                    if (!adInstanceId.isNullOrBlank() && (instanceId == adInstanceId)) {
                        val message = logHeader + dc.`ǌƑˎˌ`(-161910610) + instanceId
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                    }
                }
            })

            // Published before loading, so getNativeAdView returns this layout even while the load
            // is pending.
            bannerLayoutRef = WeakReference(bannerLayout)

            // Asynchronous; the outcome arrives only through the listener set above.
            IronSource.loadISDemandOnlyBanner(activity, bannerLayout, bannerInstanceId)

        }
    }

}
