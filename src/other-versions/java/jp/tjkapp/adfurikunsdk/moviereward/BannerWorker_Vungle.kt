/*
 * Shows Vungle banner and rectangle ads through the BannerWorker lifecycle. initWorker reads the
 * application and placement ids from the options, saves an INITIALIZING state and starts the
 * Vungle SDK if it is not already running. loadBanner can only do anything after initWorker has
 * stored a placement id. Each load creates a fresh VungleBannerView whose listener reports load
 * success or failure, clicks and play failures back to the base class. isPrepared needs both a
 * view and a completed load. play marks the ad as playing, and destroy finishes the view and
 * detaches its listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.xshield.dc

open class BannerWorker_Vungle(private val adNetworkKey: String) : BannerWorker() {
    private var bannerView: VungleBannerView? = null
    /**
     * Reset to false at the start of each loadBanner and set to true only in that view's
     * onAdLoaded.
     */
    private var isLoaded: Boolean = false
    /**
     * Stays null until initWorker reads it; while it is null, loadBanner does nothing.
     */
    private var placementId: String? = null

    override fun destroy() {
        super.destroy()

        // The listener is detached after finishAd so the dropped view no longer reports to this
        // worker.
        bannerView?.finishAd()
        bannerView?.setAdListener(null)
        bannerView = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun initWorker() {
        val tag = dc.`_̓ȏƒǑ`(1861167593)
        LogUtil.d(tag, "${getLogPrefix()}${dc.`ʎɎǒˏ`(786240175)}")

        // Without an application context, initWorker returns silently: it neither initializes nor
        // reports a failure.
        AdfurikunSdk.appContext?.let { context ->
            val appId = getOptions()?.getString("application_id") ?: run {
                val msg = "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412177981)}"
                LogUtil.d(tag, msg)
                notifyInitFailed(msg)
                return
            }
            placementId = getOptions()?.getString(dc.`ʏ͔ǌɑ`(-1367885460))
            if (placementId.isNullOrBlank()) {
                val msg = "${getLogPrefix()}${dc.`Əˑɓ_`(516317664)}"
                LogUtil.d(tag, msg)
                notifyInitFailed(msg)
                return
            }

            // INITIALIZING is saved before the SDK starts. It goes back to NOTHING on success, on
            // error, or at once when the SDK is already initialized.
            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

            AdNetworkSetting.setVungle()

            // Only the first worker starts the SDK; later workers find it running and mark
            // themselves initialized straight away.
            if (!VungleAds.isInitialized()) {
                VungleAds.init(
                    context,
                    appId,
                    object : InitializationListener {
                        override fun onSuccess() {
                            mIsSdkInitialized = true
                            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            LogUtil.d(tag, "${getLogPrefix()}${dc.`ʎɎǒˏ`(786059455)}")
                        }
                        // An initialization error is only logged. mIsSdkInitialized stays false
                        // and notifyInitFailed is not called.
                        override fun onError(vungleError: VungleError) {
                            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            val msg = "${getLogPrefix()}${dc.`_͎ɍɒ_`(-2049209867)}${vungleError.localizedMessage}"
                            LogUtil.e(tag, msg)
                        }
                    }
                )

                // The version is read right after init is called, without waiting for the
                // callback. On the already-initialized branch, mSdkVersion is not set here.
                mSdkVersion = VungleAds.getSdkVersion()
                LogUtil.d(tag, "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1368369468)}${mSdkVersion}")
            } else {
                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                mIsSdkInitialized = true
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun isPrepared(): Boolean {
        // After a new load has started, bannerView is set but isLoaded is false, so this returns
        // false until onAdLoaded fires.
        val prepared = bannerView != null && isLoaded
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʒʔ̔Ɠ`(-1399474686)}${prepared}")
        return prepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        // A repeated play while already playing does nothing; play before a load completes reports
        // AD_NOT_READY.
        if (isPrepared()) {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun isSdkInitialized(): Boolean {
        // Both this worker's flag and the SDK's own state must be true.
        return mIsSdkInitialized && VungleAds.isInitialized()
    }

    override fun loadBanner() {
        placementId?.let { placementId ->
            super.loadBanner()

            AdfurikunSdk.appContext?.let { context ->
                // The new view is not loaded until its own onAdLoaded.
                isLoaded = false
                // The ad size comes from getAdSize: MREC for rectangles, BANNER otherwise.
                val currentView = VungleBannerView(context, placementId, getAdSize())
                currentView.setAdListener(object : BannerAdListener {
                    override fun onAdClicked(baseAd: BaseAd) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1367989220)}")
                        notifyClick()
                    }

                    override fun onAdEnd(baseAd: BaseAd) {
                    }

                    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                        // Clears the loading flag, records the Vungle error code and message under
                        // this network key, then reports the failure.
                        mIsLoading = false
                        val tag = dc.`_̓ȏƒǑ`(1861167593)
                        LogUtil.e(tag, "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1367988980)}${baseAd.placementId}")
                        LogUtil.e(tag, adError.toString())
                        recordLoadError(getAdNetworkKey(), adError.code, adError.localizedMessage)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                    }

                    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                        notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR), adError.code, adError.errorMessage)
                    }

                    override fun onAdImpression(baseAd: BaseAd) {
                    }

                    override fun onAdLeftApplication(baseAd: BaseAd) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʎɎǒˏ`(786117759)}")
                    }

                    override fun onAdLoaded(baseAd: BaseAd) {
                        mIsLoading = false
                        isLoaded = true

                        // The info type follows the rectangle setting, using the placement id
                        // captured for this load.
                        val adInfo = if (isRectangle()) {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), placementId)
                        } else {
                            AdfurikunBannerAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), placementId)
                        }
                        adInfo.mediaTypeStatus = dc.`_̓ȏƒǑ`(1859297577)
                        notifyLoadSuccess(adInfo)

                        val placementIdStr = "${dc.`ʎɎǒˏ`(786082743)}${baseAd.placementId}"
                        val creativeIdStr = "${dc.`Əˑɓ_`(516333264)}${baseAd.creativeId}"

                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ǌƑˎˌ`(-161967602)}${placementIdStr}${dc.`_͎ɍɒ_`(-2047765155)}${creativeIdStr}")

                        setCreativeId(baseAd.creativeId)
                    }

                    override fun onAdStart(baseAd: BaseAd) {
                    }
                })
                // load starts before the field is assigned. From here on, getNativeAdView returns
                // the new view even while it is still loading.
                currentView.load()
                bannerView = currentView
            }
        }
    }

    private fun getAdSize(): VungleAdSize {
        return if (isRectangle()) {
            VungleAdSize.MREC
        } else {
            VungleAdSize.BANNER
        }
    }
}
