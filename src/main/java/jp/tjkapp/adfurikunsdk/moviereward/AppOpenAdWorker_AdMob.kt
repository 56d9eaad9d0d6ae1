/*
 * Wraps a Google Mobile Ads app-open ad in the SDK's app-open worker so it can be initialised,
 * loaded and shown like the other networks. initWorker reads the placement id from the worker
 * options, records the network state and marks the SDK as initialised. loadAd asks AppOpenAd to
 * load with a lazily built callback that keeps the returned ad in appOpenAd. While that field is
 * non-null, isPrepared reports true. play attaches the full-screen callback and shows the ad on
 * the current activity, and those callbacks clear the ad and report impression, failure and close
 * back through the worker's notify methods.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.xshield.dc
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal class AppOpenAdWorker_AdMob(override val adNetworkKey: String) : AppOpenAdWorker() {

    /**
     * Non-null means a loaded, unshown ad. It is cleared on load failure, dismissal, failed show
     * and destroy, so each loaded ad is shown at most once.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Both callbacks are built on first use and reused for every later load or show until destroy
     * clears them.
     */
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var placementId: String? = null

    override val adNetworkName: String
        get() {
            // Key "6060" is reported as Google Ads Manager, one more key as AdMob For MCM, and
            // every other key as plain AdMob.
            return when (adNetworkKey) {
                "6060" -> "Google Ads Manager"
                dc.`_͎ɍɒ_`(-2049081499) -> "AdMob For MCM"
                else -> "AdMob"
            }
        }

    override val isProvideTestMode: Boolean
        get() = false

    override fun isPrepared(): Boolean {
            val isPrepared = (appOpenAd != null)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + isPrepared)

            return isPrepared
        }

    private fun getLoadCallback(): AppOpenAd.AppOpenAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                // The ad is stored before notifyLoadSuccess, so isPrepared already returns true
                // when listeners hear of the load.
                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516340408))

                    appOpenAd = ad
                    notifyLoadSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_͎ɍɒ_`(-2049223675) + adError.code)

                    // The error is reported first and the ad cleared afterwards, so any stale ad
                    // is dropped even after a reload.
                    notifyLoadError(adError.code, adError.message)
                    appOpenAd = null
                }
            }
        }
        return loadCallback
    }

    private fun getFullScreenCallback(): FullScreenContentCallback? {
        if (fullScreenCallback == null) {
            fullScreenCallback = object : FullScreenContentCallback() {
                // Finish-playing is reported only when the show did not fail, but close is always
                // reported.
                override fun onAdDismissedFullScreenContent() {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_͎ɍɒ_`(-2049132275))
                    appOpenAd = null
                    if (!mIsFailedPlaying) {
                        notifyFinishPlaying()
                    }

                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399696870) + adError.code)
                    appOpenAd = null

                    notifyPlayFail(
                        adError.code,
                        adError.message,
                        AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                    )
                }

                // A play counts as successful at impression time, not when the full-screen content
                // appears.
                override fun onAdImpression() {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1367894780))

                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`Ɏ̑ˎƓ`(-412519053))
                }

                override fun onAdClicked() {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516341208))
                }
            }
        }
        return fullScreenCallback
    }

    /**
     * All references are dropped, and a later load rebuilds the callbacks through the lazy
     * getters.
     */
    override fun destroy() {
        super.destroy()

        appOpenAd = null
        loadCallback = null
        fullScreenCallback = null
    }

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.ʎɎǒˏ(786240175))

        val bundle = getOptions()
        placementId = bundle?.getString(dc.`_̓ȏƒǑ`(1858454929))
        FileUtil.saveAdnwState(appId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        AdNetworkSetting.setAdMob()

        // A blank or missing placement id is only logged and sent as a severe error.
        // Initialisation still finishes and marks the SDK ready, and later loads use an empty id.
        if (placementId.isNullOrBlank()) {
            val errorString = getLogPrefix() + dc.`Ɏ̑ˎƓ`(-412519685)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errorString)
            AdfurikunEventTracker.sendSevereError(null, errorString, mGetInfo)
        }

        mSdkVersion = AdNetworkSetting.getAdMobVersion()
        // Setup here is synchronous, so the state moves from INITIALIZING straight back to NOTHING
        // within this call.
        FileUtil.saveAdnwState(appId, adNetworkKey, FileUtil.AdnwState.NOTHING)

        mIsSdkInitialized = true
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.ADMOB)
    }

    override fun isSdkReady(): Boolean {
        return mIsSdkInitialized
    }

    override fun loadAd() {
        // Without an app context or callback it returns before super.loadAd, so the base class
        // sees no load attempt.
        val context = AdfurikunSdk.getAppContext() ?: return
        val callback = getLoadCallback() ?: return

        super.loadAd()

        val request = AdRequest.Builder().build()
        AppOpenAd.load(context, placementId ?: "", request, callback)
    }

    override fun play() {
        // super.play runs even when there is no ad or activity. In that case the method returns
        // without setting the playing flags.
        super.play()

        val ad = appOpenAd ?: return
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        mIsPlaying = true
        // The failure flag is reset so that a failure from an earlier show does not suppress
        // finish-playing on this dismissal.
        mIsFailedPlaying = false

        // The callback is attached before show so that events raised during showing are caught.
        ad.fullScreenContentCallback = getFullScreenCallback()
        ad.show(activity)
    }

}
