/*
 * Connects the Maio SDK's rewarded and interstitial ads to the AdNetworkWorker lifecycle.
 * initWorker reads a placement ID from networkParams and marks the worker initialized. loadAd
 * builds a MaioRequest and passes a lazily created load callback to Rewarded or Interstitial,
 * depending on isInterstitial. A successful load stores the returned ad object, which isPrepared
 * checks and play consumes and clears. Show callbacks forward open, close, reward and failure
 * events to the base class's notify methods, and destroy drops the ads and every cached callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.xshield.dc

import jp.maio.sdk.android.v2.Version
import jp.maio.sdk.android.v2.interstitial.IInterstitialLoadCallback
import jp.maio.sdk.android.v2.interstitial.IInterstitialShowCallback
import jp.maio.sdk.android.v2.interstitial.Interstitial
import jp.maio.sdk.android.v2.request.MaioRequest
import jp.maio.sdk.android.v2.rewarddata.RewardData
import jp.maio.sdk.android.v2.rewarded.IRewardedLoadCallback
import jp.maio.sdk.android.v2.rewarded.IRewardedShowCallback
import jp.maio.sdk.android.v2.rewarded.Rewarded

/**
 * mAdNetworkKey is returned unchanged by getAdNetworkKey and is the key for state saves and
 * load-failure reports.
 */
internal class AdNetworkWorker_Maio(
    private val mAdNetworkKey: String
) : AdNetworkWorker() {
    /**
     * Only initWorker sets this. loadAd sends no request while it is null or blank, and the log
     * lines append it.
     */
    private var mPlacementId: String? = null

    /**
     * Holds the loaded ad from the load callback until play. play nulls it right after show, so
     * isPrepared stays false until the next successful load.
     */
    private var mRewarded: Rewarded? = null
    /**
     * Each callback is built once by its getter and reused for every later load or show. destroy
     * resets it to null, so the next call builds a new object.
     */
    private var mRewardedLoadCallback: IRewardedLoadCallback? = null
    private var mRewardedShowCallback: IRewardedShowCallback? = null

    private var mInterstitial: Interstitial? = null
    private var mInterstitialLoadCallback: IInterstitialLoadCallback? = null
    private var mInterstitialShowCallback: IInterstitialShowCallback? = null

    // INTERSTITIAL AD CALLBACK
    private fun getInterstitialLoadCallback(): IInterstitialLoadCallback? {
        if (mInterstitialLoadCallback == null) {
            mInterstitialLoadCallback = object : IInterstitialLoadCallback {

                override fun failed(interstitial: Interstitial, errorCode: Int) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516297312) + mPlacementId + dc.`ʏ͔ǌɑ`(-1368330004) + errorCode)
                    // A load failure is reported two ways: sendLoadFail records the key and error
                    // code, then notifyLoadError passes an AdNetworkError carrying the same key
                    // and code.
                    sendLoadFail(getAdNetworkKey(), errorCode, isSendLoadError = true)
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), errorCode))
                }

                override fun loaded(interstitial: Interstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_͎ɍɒ_`(-2049181467) + mPlacementId)
                    // Storing the ad object is what makes isPrepared return true in interstitial
                    // mode.
                    mInterstitial = interstitial
                    notifyPrepareSuccess()
                }
            }
        }
        return mInterstitialLoadCallback
    }

    private fun getInterstitialShowCallback(): IInterstitialShowCallback? {
        if (mInterstitialShowCallback == null) {
            mInterstitialShowCallback = object : IInterstitialShowCallback {

                override fun clicked(interstitial: Interstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`Ɏ̑ˎƓ`(-412210421) + mPlacementId)
                }

                override fun closed(interstitial: Interstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516295064) + mPlacementId)
                    // Interstitials get no reward event, so a close counts as finished playback.
                    // The finish is reported first, then the close, then the ad is released.
                    notifyFinishPlaying()
                    notifyAdClose()
                    releaseAd()
                }

                override fun failed(interstitial: Interstitial, errorCode: Int) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`Ɏ̑ˎƓ`(-412207917) + mPlacementId + dc.`ʏ͔ǌɑ`(-1368330004) + errorCode)
                    // Every show failure is typed INTERNAL_ERROR, whatever errorCode is; the code
                    // itself is passed through unchanged.
                    notifyFailedPlaying(errorCode, errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun opened(interstitial: Interstitial) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516295512) + mPlacementId)
                    onAdOpened()
                }
            }
        }
        return mInterstitialShowCallback
    }

    private fun getRewardedLoadCallback(): IRewardedLoadCallback? {
        if (mRewardedLoadCallback == null) {
            mRewardedLoadCallback = object : IRewardedLoadCallback {

                override fun failed(rewarded: Rewarded, errorCode: Int) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1367922948) + mPlacementId + dc.`ʏ͔ǌɑ`(-1368330004) + errorCode)
                    sendLoadFail(getAdNetworkKey(), errorCode, isSendLoadError = true)
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), errorCode))
                }

                override fun loaded(rewarded: Rewarded) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399659790) + mPlacementId)
                    mRewarded = rewarded
                    notifyPrepareSuccess()
                }
            }
        }
        return mRewardedLoadCallback
    }

    private fun getRewardedShowCallback(): IRewardedShowCallback? {
        if (mRewardedShowCallback == null) {
            mRewardedShowCallback = object : IRewardedShowCallback {

                override fun clicked(rewarded: Rewarded) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860831001) + mPlacementId)
                }

                override fun closed(rewarded: Rewarded) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_͎ɍɒ_`(-2049187243) + mPlacementId)
                    // Unlike the interstitial close, there is no notifyFinishPlaying here.
                    // Finishing is signalled only from rewarded(), so a close without a reward
                    // reports only the close.
                    notifyAdClose()
                    releaseAd()
                }

                override fun failed(rewarded: Rewarded, errorCode: Int) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1367921676) + mPlacementId + dc.`ʏ͔ǌɑ`(-1368330004) + errorCode)
                    notifyFailedPlaying(errorCode, errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun opened(rewarded: Rewarded) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399656966) + mPlacementId)
                    onAdOpened()
                }

                override fun rewarded(rewarded: Rewarded, rewardData: RewardData) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860831761) + mPlacementId)
                    // Granting the reward is the point where a rewarded ad counts as played to
                    // completion; rewardData is not read.
                    notifyFinishPlaying()
                }
            }
        }
        return mRewardedShowCallback
    }

    override fun destroy() {
        // super.destroy runs first, then the ads and cached callbacks are dropped. The next load
        // after this builds fresh callbacks.
        super.destroy()
        mRewarded = null
        mRewardedLoadCallback = null
        mRewardedShowCallback = null
        mInterstitial = null
        mInterstitialLoadCallback = null
        mInterstitialShowCallback = null
    }

    override fun getAdNetworkKey(): String = mAdNetworkKey

    override fun getAdNetworkName(): String = "Maio"

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`Ɏ̑ˎƓ`(-412206933))

        // Maioの広告を表示するために必要なID設定を取得
        mPlacementId = networkParams?.getString(dc.`_̓ȏƒǑ`(1860832473))

        // Only a non-null, non-blank placement ID counts as success. Initialization here is
        // synchronous: the state is saved as INITIALIZING, the SDK version is read, and the state
        // returns to NOTHING before mIsSdkInitialized is set.
        mPlacementId?.takeIf { it.isNotBlank() }?.let {
            // 開始
            FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
            // SDKのバージョン情報を設定 ※必要
            mSdkVersion = Version.getInstance().toString()
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion)
            // 完了
            FileUtil.saveAdnwState(context, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
            mIsSdkInitialized = true
        } ?: run {
            val msg = getLogPrefix() + dc.`_͎ɍɒ_`(-2049185771)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), msg)
            notifyInitFailed(msg)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean = AdNetworkSetting.isCheckParams(
        options, AdfurikunAdNetwork.AdNetwork.MAIO
    )

    override fun isPrepared(): Boolean {
        // While playing, the worker never reports ready. Otherwise it is ready when the ad for the
        // current mode was stored by its load callback. Example: in interstitial mode, after a
        // load but before play the result is true; after play it is false, because play cleared
        // mInterstitial.
        val result = if (mIsPlaying) {
            false
        } else if (isInterstitial) {
            mInterstitial != null
        } else {
            mRewarded != null
        }
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + result)
        return result
    }

    override fun isProvideTestMode(): Boolean = true

    override fun play() {
        super.play()
        // Without an app context, nothing past super.play runs, and mIsPlaying is not set.
        AdfurikunSdk.getAppContext()?.let { context ->
            if (isInterstitial) {
                mInterstitial?.show(context, getInterstitialShowCallback())
                // Clearing the ad right after show means each load serves a single play.
                mInterstitial = null
            } else {
                mRewarded?.show(context, getRewardedShowCallback())
                mRewarded = null
            }
            mIsPlaying = true
        }
    }

    override fun isSdkInitialized(): Boolean = mIsSdkInitialized

    override fun loadAd() {
        // A request is made only with a usable placement ID and an app context; super.loadAd runs
        // only when both hold.
        if (!mPlacementId.isNullOrBlank()) {
            AdfurikunSdk.getAppContext()?.let {
                super.loadAd()

                // The test-mode flag goes into the request alongside the placement ID.
                val request = MaioRequest(mPlacementId ?: "", mIsTestMode)
                if (isInterstitial) {
                    getInterstitialLoadCallback()?.let { loadCallback ->
                        // インタースティシャル広告読み込み
                        Interstitial.loadAd(request, it, loadCallback)
                    }
                } else {
                    getRewardedLoadCallback()?.let { loadCallback ->
                        // リワード広告読み込み
                        Rewarded.loadAd(request, it, loadCallback)
                    }
                }
            }
        }
    }
}
