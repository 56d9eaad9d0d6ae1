/*
 * Adapts the IronSource demand-only SDK to the AdNetworkWorker lifecycle. initWorker reads the app
 * key and instance ID from the options bundle and starts the SDK. loadAd registers a per-instance
 * listener and requests an interstitial or a rewarded video, isPrepared asks the SDK whether that
 * instance is ready, and play shows it. The static IronSource listener setters take one listener
 * per format, so the companion object keeps one shared dispatcher per format that finds each
 * worker's listener by instance ID in a synchronized map, and destroy removes that entry.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import com.xshield.dc

import java.util.Collections
import java.util.HashMap

/**
 * One worker per adNetworkKey. Its state is adInstanceId plus two lazily built listeners that turn
 * SDK callbacks into the base class's notify and handle calls; which of the two is used depends on
 * isInterstitial().
 */
internal open class AdNetworkWorker_IronSource(
    override val adNetworkKey: String
) : AdNetworkWorker() {

    // インタースティシャル
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
        get() {
            // Built on first read and kept afterwards, so each loadAd and the companion map see
            // the same listener object.
            if (field == null) {
                field = object : ISDemandOnlyInterstitialListener {
                    override fun onInterstitialAdClicked(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_͎ɍɒ_`(-2049171907)}$instanceId")
                    }

                    override fun onInterstitialAdClosed(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.ǌƑˎˌ(-161585794)}$instanceId")

                        // Interstitials have no reward callback, so a close counts as finished
                        // playback and is reported before the close notification and
                        // handleAdClosed.
                        notifyFinishPlaying()
                        notifyAdClose()
                        handleAdClosed()
                    }

                    override fun onInterstitialAdLoadFailed(
                        instanceId: String?,
                        error: IronSourceError?
                    ) {
                        LogUtil.d(
                            dc.`_̓ȏƒǑ`(1861167593),
                            "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1368341804)}$instanceId${dc.`ʏ͔ǌɑ`(-1368330004)}${error?.errorCode}${dc.`ʏ͔ǌɑ`(-1367816612)}${error?.errorMessage}"
                        )

                        // A null error falls back to code 0 and an empty message. The failure goes
                        // to the load-error notification and is also stored in the worker's
                        // network error list.
                        notifyLoadError(
                            adNetworkKey,
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: "",
                            true
                        )
                        addAdNetworkError(
                            AdNetworkError(
                                adNetworkKey,
                                error?.errorCode ?: 0,
                                error?.errorMessage ?: ""
                            )
                        )
                    }

                    override fun onInterstitialAdOpened(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`Ɏ̑ˎƓ`(-412493861)}$instanceId")

                        handleAdOpened()
                    }

                    override fun onInterstitialAdReady(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_͎ɍɒ_`(-2049179371)}$instanceId")

                        // For interstitials, the SDK's ready callback is what reports prepare
                        // success.
                        notifyPrepareSuccess()
                    }

                    override fun onInterstitialAdShowFailed(
                        instanceId: String,
                        error: IronSourceError?
                    ) {
                        LogUtil.d(
                            dc.`_̓ȏƒǑ`(1861167593),
                            "${logPrefix()}${dc.ǌƑˎˌ(-161579434)}$instanceId${dc.`ʏ͔ǌɑ`(-1368330004)}${error?.errorCode}${dc.`ʏ͔ǌɑ`(-1367816612)}${error?.errorMessage}"
                        )

                        // Every show failure is reported as INTERNAL_ERROR whatever SDK code it
                        // carries, with 0 and an empty message when the error is null.
                        notifyFailedPlaying(
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: "",
                            errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                        )
                    }
                }
            }
            return field
        }

    /**
     * Stays empty until initWorker reads it from the options. A blank ID is rejected by the
     * companion setters, so no map entry is made for it.
     */
    private var adInstanceId: String = ""

    // 動画報酬
    private var rewardVideoListener: ISDemandOnlyRewardedVideoListener? = null
        get() {
            if (field == null) {
                field = object : ISDemandOnlyRewardedVideoListener {
                    override fun onRewardedVideoAdClicked(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʒʔ̔Ɠ`(-1399517486)}$instanceId")
                    }

                    override fun onRewardedVideoAdClosed(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʒʔ̔Ɠ`(-1399518166)}$instanceId")

                        // Closing reports only the close. Finished playback comes from
                        // onRewardedVideoAdRewarded, so a video closed before its reward callback
                        // is reported as closed but not finished.
                        notifyAdClose()
                        handleAdClosed()
                    }

                    override fun onRewardedVideoAdLoadFailed(
                        instanceId: String,
                        error: IronSourceError?
                    ) {
                        LogUtil.d(
                            dc.`_̓ȏƒǑ`(1861167593),
                            "${logPrefix()}${dc.ʎɎǒˏ(786288895)}$instanceId${dc.`ʏ͔ǌɑ`(-1368330004)}${error?.errorCode}${dc.`ʏ͔ǌɑ`(-1367816612)}${error?.errorMessage}"
                        )

                        notifyLoadError(
                            adNetworkKey,
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: "",
                            true
                        )
                        addAdNetworkError(
                            AdNetworkError(
                                adNetworkKey,
                                error?.errorCode ?: 0,
                                error?.errorMessage ?: ""
                            )
                        )
                    }

                    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
                        // Unlike onInterstitialAdReady, this callback only logs; no
                        // prepare-success notification is sent from here.
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʒʔ̔Ɠ`(-1399654422)}$instanceId")
                    }

                    override fun onRewardedVideoAdOpened(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1367920596)}$instanceId")

                        handleAdOpened()
                    }

                    override fun onRewardedVideoAdRewarded(instanceId: String) {
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.Əˑɓ_(516299960)}$instanceId")

                        // The reward callback is what marks a rewarded video as fully played.
                        notifyFinishPlaying()
                    }

                    override fun onRewardedVideoAdShowFailed(
                        instanceId: String,
                        error: IronSourceError?
                    ) {
                        LogUtil.d(
                            dc.`_̓ȏƒǑ`(1861167593),
                            "${logPrefix()}${dc.`Ɏ̑ˎƓ`(-412212685)}$instanceId${dc.`ʏ͔ǌɑ`(-1368330004)}${error?.errorCode}${dc.`ʏ͔ǌɑ`(-1367816612)}${error?.errorMessage}"
                        )

                        notifyFailedPlaying(
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: "",
                            errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                        )
                    }
                }
            }
            return field
        }

    override val adNetworkName: String
        get() = "IronSource"

    override val isProvideTestMode: Boolean
        get() = false

    /**
     * Without a current activity it returns quietly, with no error report and no state change. A
     * missing app key is reported through reportInitError before the INITIALIZING state is saved,
     * so the stored state is left untouched in that case.
     */
    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.ʎɎǒˏ(786240175)}")

        // Activity取得
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity == null) { return }

        // MetaDataから情報を取得
        val appKey = getOptions()?.getString(dc.ǌƑˎˌ(-161577298))
        if (appKey == null) {
            val errMsg = "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1367918588)}"
            LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), errMsg)
            reportInitError(errMsg)
            return
        }

        // SDK初期化
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        // A missing instance-ID option leaves adInstanceId as an empty string rather than null.
        adInstanceId = getOptions()?.getString(dc.`_̓ȏƒǑ`(1860836265)) ?: ""

        AdNetworkSetting.setIronSource()

        // The load and show calls later go through the static IronSource demand-only API, so the
        // init request enables the legacy rewarded, interstitial and banner formats.
        val request = InitRequest.Builder(appKey)
            .withLegacyAdFormats(
                listOf(
                    IronSourceAds.AdFormat.REWARDED,
                    IronSourceAds.AdFormat.INTERSTITIAL,
                    IronSourceAds.AdFormat.BANNER
                )
            )
            .build()
        // Init finishes asynchronously. Both outcomes set the stored state back to NOTHING, but
        // only success sets mIsSdkInitialized, so after a failure isSdkInitialized() keeps
        // returning false.
        IronSourceAds.init(activity, request, object : InitListener {
            override fun onInitFailed(error: IronSourceError) {
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${logPrefix()}${dc.`ʒʔ̔Ɠ`(-1399513230)}${error.errorCode}${dc.`_͎ɍɒ_`(-2048891083)}${error.errorMessage}"
                )
            }

            override fun onInitSuccess() {
                mIsSdkInitialized = true
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.ʎɎǒˏ(786286431)}")
            }
        })
        // Read right after starting init, without waiting for either callback.
        mSdkVersion = IronSourceAds.getSdkVersion()
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1368369468)}$mSdkVersion")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isPrepared(): Boolean {
        // Readiness is checked for this worker's own instance ID, using the interstitial or
        // rewarded query to match the format.
        val isReady = if (isInterstitial()) {
            IronSource.isISDemandOnlyInterstitialReady(adInstanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(adInstanceId)
        }

        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʒʔ̔Ɠ`(-1399474686)}$isReady")

        return isReady
    }

    override fun loadAd() {
        val activity = AdfurikunSdk.getCurrentActivity()
        // With no activity, it returns before super.loadAd(), so the base class sees no load
        // attempt.
        if (activity == null) { return }

        super.loadAd()
        // The listener is put in the map before the load starts, so the ready or failure callback
        // for this instance finds it. If the ID is already in the map, the entry made first is
        // kept and this worker's listener is not added.
        if (isInterstitial()) {
            setInterstitialListener(adInstanceId, interstitialListener)
            IronSource.loadISDemandOnlyInterstitial(activity, adInstanceId)
        } else {
            setRewardListener(adInstanceId, rewardVideoListener)
            IronSource.loadISDemandOnlyRewardedVideo(activity, adInstanceId)
        }
    }

    override fun play() {
        super.play()

        // Set before the show call, so it is already true if a callback arrives while show is
        // still running.
        mIsPlaying = true

        // DemandOnlyはインスタンスIDが必要
        if (isInterstitial()) {
            // The shared dispatcher stays the SDK's listener, so show callbacks reach this worker
            // through the entry loadAd made, and other workers' callbacks still reach them.
            IronSource.setISDemandOnlyInterstitialListener(getSharedInterstitialListener())
            IronSource.showISDemandOnlyInterstitial(adInstanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(getSharedRewardListener())
            IronSource.showISDemandOnlyRewardedVideo(adInstanceId)
        }
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    /**
     * Chooses which map to clear from the current isInterstitial(), the same test loadAd used when
     * it registered.
     */
    private fun removeListener() {
        if (isInterstitial()) {
            removeInterstitialListener(adInstanceId)
        } else {
            removeRewardListener(adInstanceId)
        }
    }

    override fun destroy() {
        super.destroy()

        // Runs after the base destroy. Once the entry is gone, dispatcher callbacks for this
        // instance ID are dropped.
        removeListener()
    }

    companion object {

        // インタースティシャル
        private var sharedInterstitialListener: ISDemandOnlyInterstitialListener? = null
        /**
         * Maps an instance ID to the worker listener that receives its callbacks, with at most one
         * listener per ID.
         */
        private val interstitialListeners = Collections.synchronizedMap(HashMap<String, ISDemandOnlyInterstitialListener>())

        // 動画報酬
        private var sharedRewardListener: ISDemandOnlyRewardedVideoListener? = null

        /**
         * Same ID-to-listener mapping as interstitialListeners, used by the rewarded-video
         * dispatcher.
         */
        @Suppress("DEPRECATION")
        private val rewardListeners = Collections.synchronizedMap(HashMap<String, ISDemandOnlyRewardedVideoListener>())

        // Forwards each callback to the listener registered for its instance ID
        private fun getSharedInterstitialListener(): ISDemandOnlyInterstitialListener? {
            // Created once and reused. A callback whose instance ID has no map entry is silently
            // ignored.
            if (sharedInterstitialListener == null) {
                sharedInterstitialListener = object : ISDemandOnlyInterstitialListener {
                    override fun onInterstitialAdReady(instanceId: String) {
                        interstitialListeners[instanceId]?.onInterstitialAdReady(instanceId)
                    }

                    override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError?) {
                        interstitialListeners[instanceId]?.onInterstitialAdLoadFailed(instanceId, error)
                    }

                    override fun onInterstitialAdOpened(instanceId: String) {
                        interstitialListeners[instanceId]?.onInterstitialAdOpened(instanceId)
                    }

                    override fun onInterstitialAdClosed(instanceId: String) {
                        interstitialListeners[instanceId]?.onInterstitialAdClosed(instanceId)
                    }

                    override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError?) {
                        interstitialListeners[instanceId]?.onInterstitialAdShowFailed(instanceId, error)
                    }

                    override fun onInterstitialAdClicked(instanceId: String) {
                        interstitialListeners[instanceId]?.onInterstitialAdClicked(instanceId)
                    }
                }
            }
            return sharedInterstitialListener
        }

        // Forwards each callback to the listener registered for its instance ID
        private fun getSharedRewardListener(): ISDemandOnlyRewardedVideoListener? {
            // Created once and reused, with the same drop-on-unknown-ID rule as the interstitial
            // dispatcher.
            if (sharedRewardListener == null) {
                sharedRewardListener = object : ISDemandOnlyRewardedVideoListener {
                    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
                        rewardListeners[instanceId]?.onRewardedVideoAdLoadSuccess(instanceId)
                    }

                    override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError?) {
                        rewardListeners[instanceId]?.onRewardedVideoAdLoadFailed(instanceId, error)
                    }

                    override fun onRewardedVideoAdOpened(instanceId: String) {
                        rewardListeners[instanceId]?.onRewardedVideoAdOpened(instanceId)
                    }

                    override fun onRewardedVideoAdClosed(instanceId: String) {
                        rewardListeners[instanceId]?.onRewardedVideoAdClosed(instanceId)
                    }

                    override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError?) {
                        rewardListeners[instanceId]?.onRewardedVideoAdShowFailed(instanceId, error)
                    }

                    override fun onRewardedVideoAdClicked(instanceId: String) {
                        rewardListeners[instanceId]?.onRewardedVideoAdClicked(instanceId)
                    }

                    override fun onRewardedVideoAdRewarded(instanceId: String) {
                        rewardListeners[instanceId]?.onRewardedVideoAdRewarded(instanceId)
                    }
                }
            }
            return sharedRewardListener
        }

        fun setInterstitialListener(instanceId: String?, listener: ISDemandOnlyInterstitialListener?) {
            try {
                // Needs a non-blank ID, a non-null listener and an ID not yet in the map; the
                // first registration wins. For example, if two workers both use ID "abc", only the
                // first one's listener gets callbacks for "abc" until it is removed. The shared
                // dispatcher is set again each time an entry is added, and any exception is
                // swallowed.
                if (!instanceId.isNullOrBlank() && listener != null && !interstitialListeners.containsKey(instanceId)) {
                    interstitialListeners[instanceId] = listener
                    IronSource.setISDemandOnlyInterstitialListener(getSharedInterstitialListener())
                }
            } catch (ignored: Exception) { }
        }

        @Suppress("DEPRECATION")
        fun setRewardListener(instanceId: String?, listener: ISDemandOnlyRewardedVideoListener?) {
            try {
                // Same rules as setInterstitialListener: non-blank ID, non-null listener, first
                // registration wins, and the rewarded dispatcher is set again on each new entry.
                if (!instanceId.isNullOrBlank() && listener != null && !rewardListeners.containsKey(instanceId)) {
                    rewardListeners[instanceId] = listener
                    IronSource.setISDemandOnlyRewardedVideoListener(getSharedRewardListener())
                }
            } catch (ignored: Exception) { }
        }

        fun removeInterstitialListener(instanceId: String?) {
            try {
                // Removing a null ID or one that is not in the map changes nothing, and any
                // exception is swallowed.
                interstitialListeners.remove(instanceId)
            } catch (ignored: Exception) { }
        }

        @Suppress("DEPRECATION")
        fun removeRewardListener(instanceId: String?) {
            try {
                // Same as removeInterstitialListener, for the rewarded map.
                rewardListeners.remove(instanceId)
            } catch (ignored: Exception) { }
        }
    }
}
