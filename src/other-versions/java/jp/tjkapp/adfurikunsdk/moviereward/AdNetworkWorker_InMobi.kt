/*
 * Connects the InMobi interstitial SDK to the AdNetworkWorker lifecycle. initWorker reads an
 * account id and a placement id from the network params, starts InMobiSdk.init and records the
 * adnw state around that call. loadAd then builds an InMobiInterstitial for the stored placementId
 * and attaches one shared listener, which turns SDK callbacks into the base class's notify calls
 * for load, play, finish and close. isPrepared asks the interstitial whether it is ready, and play
 * shows it. initWorker must succeed before loadAd, or the interstitial is built with placementId
 * 0.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import com.xshield.dc

internal open class AdNetworkWorker_InMobi : AdNetworkWorker {

    /**
     * Returned by getAdNetworkKey and used to tag load errors and saved adnw states.
     */
    private val adNetworkKey: String
    /**
     * Replaced on every loadAd call and cleared by destroy; while it is null, isPrepared returns
     * false and play shows nothing.
     */
    private var interstitial: InMobiInterstitial? = null
    /**
     * Built once by getAdEventListener and reused by each new interstitial until destroy clears
     * it.
     */
    private var adEventListener: InterstitialAdEventListener? = null
    private var accountId: String = ""
    /**
     * Stays 0 until initWorker parses a non-blank placement_id, for example "12345" becomes
     * 12345L.
     */
    private var placementId: Long = 0

    constructor(adNetworkKey: String) : super() {
        this.adNetworkKey = adNetworkKey
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "InMobi"
    }

    /**
     * Creates the listener only when none is cached, so the !! on return cannot fail after that
     * branch.
     */
    private fun getAdEventListener() : InterstitialAdEventListener {
        if (adEventListener == null) {
            adEventListener = object : InterstitialAdEventListener() {
                override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʏ͔ǌɑ`(-1368331484))
                    // Passes the SDK's status message to the base class as an AdNetworkError under
                    // this worker's key.
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), message = inMobiAdRequestStatus.message))
                }

                // Fetch callbacks only log; readiness is reported from onAdLoadSucceeded.
                override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`_̓ȏƒǑ`(1861076809))
                }

                override fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`_̓ȏƒǑ`(1861076161))
                }

                override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`Əˑɓ_`(516014800))
                    // Stores the creative id before notifyPrepareSuccess, so it is already set
                    // when success is reported.
                    setCreativeId(adMetaInfo.creativeID)
                    notifyPrepareSuccess()
                }

                override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʎɎǒˏ`(786300799))
                    // Any display failure is reported as INTERNAL_ERROR, since the callback
                    // carries no status.
                    notifyFailedPlaying(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʎɎǒˏ`(786299143))
                    onPlayStarted()
                }

                override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ǌƑˎˌ`(-161590202))
                }

                override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʎɎǒˏ`(786288479))
                }

                override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`Ɏ̑ˎƓ`(-412486477))
                    // Reports finish here only when isPlayFinished() is already true, then always
                    // reports close and then ends play.
                    if (isPlayFinished()) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                    onPlayEnded()
                }

                override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʒʔ̔Ɠ`(-1399508998))
                }

                override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: MutableMap<Any, Any>?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ǌƑˎˌ`(-161593394))
                    // The click map may be null; when present, each entry is logged at verbose
                    // level.
                    if (map != null) {
                        for ((key, value) in map) {
                            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), "${dc.`_̓ȏƒǑ`(1861075305)}$value $key")
                        }
                    }
                }

                override fun onRequestPayloadCreated(payload: ByteArray?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`Ɏ̑ˎƓ`(-412484613))
                }

                override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`_͎ɍɒ_`(-2049174083))
                }

                override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "Ad rewards unlocked!")
                    for ((key, value) in map) {
                        LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), "${dc.`Əˑɓ_`(516029320)}$value $key")
                    }
                    // After logging each reward entry, completion is reported only when play is
                    // not yet marked finished.
                    if (!isPlayFinished()) {
                        notifyFinishPlaying()
                    }
                }
            }
        }
        return adEventListener!!
    }

    override fun destroy() {
        // Runs the base teardown first, then drops both references; a later loadAd builds a fresh
        // listener.
        super.destroy()

        interstitial = null
        adEventListener = null
    }

    override fun initWorker() {
        val context = AdfurikunSdk.getAppContext()
        // With no app context, the method returns without initializing and without reporting an
        // error.
        if (context != null) {
            val placementIdStr = getAdNetworkParams()?.getString("placement_id")
            val accountIdStr = getAdNetworkParams()?.getString(dc.`ʏ͔ǌɑ`(-1368337388))
            // Both ids must be non-null and non-blank; otherwise the else branch reports an init
            // error instead.
            if (accountIdStr != null && !accountIdStr.isBlank() &&
                    placementIdStr != null && !placementIdStr.isBlank()) {
                // INITIALIZING is saved before init, and the callback resets the state to NOTHING
                // whether or not an error came back.
                FileUtil.saveAdnwState(mFileContext, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                placementId = placementIdStr.toLong()
                accountId = accountIdStr
                InMobiSdk.init(context, accountIdStr, null,
                        object: SdkInitializationListener {
                            override fun onInitializationComplete(error: Error?) {
                                if (error != null) {
                                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), "${dc.`ʎɎǒˏ`(786292831)}${error.message}")
                                } else {
                                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), dc.`ʎɎǒˏ`(786293519))
                                    // The worker's own flag is set only when the SDK reports no
                                    // error.
                                    mIsSdkInitialized = true
                                }
                            FileUtil.saveAdnwState(mFileContext, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    }
                }
                )
                // The test-mode setting and the SDK version are applied right after the init call,
                // without waiting for its callback.
                AdNetworkSetting.setInMobi(mIsTestMode)
                mSdkVersion = InMobiSdk.getVersion()
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion)
            } else {
                val message = getLogTag() + dc.`Ɏ̑ˎƓ`(-412499301)
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                notifyInitError(message)
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    override fun isPrepared(): Boolean {
        // An interstitial that has not been created counts as not prepared.
        val isPrepared = interstitial?.isReady ?: false

        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogTag() + dc.`ʒʔ̔Ɠ`(-1399474686) + isPrepared)
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        super.play()

        // mIsPlaying is set only when an interstitial exists; otherwise only super.play runs.
        interstitial?.let {
            it.show()
            mIsPlaying = true
        }
    }

    override fun isSdkInitialized(): Boolean {
        // Both this worker's flag from the init callback and the SDK's own state must be true.
        return mIsSdkInitialized && InMobiSdk.isSDKInitialized()
    }

    override fun loadAd() {
        // Without a context, the method returns before super.loadAd, so nothing is requested.
        val context = AdfurikunSdk.getAppContext() ?: return

        super.loadAd()

        // Each load creates a new interstitial for the placementId saved by initWorker and shares
        // the cached listener.
        interstitial = InMobiInterstitial(context, placementId, getAdEventListener())
        interstitial?.load()
    }
}
