/*
 * Adapts the AmoAd interstitial video SDK to the AdNetworkWorker base so the SDK can serve as one
 * of its video networks. initWorker reads a sid and an optional tag from extras() and creates the
 * shared video instance with its listener. postLoad moves loading onto the main thread, and play
 * shows the video. The listener turns SDK events into the base worker's notifications. mIsPlaying
 * is shared state: play sets it, and isPrepared and onFailed read it. initWorker must run first,
 * because loading, showing and destroying all act only on the instance it creates.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult
import com.xshield.dc

class AdNetworkWorker_AmoAd(adNetworkKey: String): AdNetworkWorker() {

    private var interstitialVideo: AMoAdInterstitialVideo? = null

    override val adNetworkKey: String = adNetworkKey
    override val adNetworkName: String
        get() = "AmoAd"

    override val isSdkInitialized: Boolean
        get() = mIsSdkInitialized

    override val isProvideTestMode: Boolean
        get() = false

    private var appSid: String? = null

    private fun initVideo(context: Context, sid: String, tag: String?) {

        interstitialVideo = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)
        interstitialVideo?.let {
            // cancellable is read from isLocked() once, when the instance is created, so later
            // lock changes do not reach it.
            it.cancellable = !isLocked()

            it.listener = object :AMoAdInterstitialVideo.Listener {

                override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    val msg = "${logPrefix()}" + dc.`ʒʔ̔Ɠ`(-1399476486)
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), msg)
                }

                override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    val msg = "${logPrefix()}" + dc.`ǌƑˎˌ`(-161557890)
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), msg)

                    // The finish flag makes sure finish is notified once, even if onComplete fires
                    // again for the same play.
                    if (!isFinishNotified()) {
                        notifyFinishPlaying()
                        setFinishNotified(true)
                    }
                }

                override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    val msg = "${logPrefix()}" + dc.`ʏ͔ǌɑ`(-1368363364)
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), msg)

                    notifyAdClose()
                    clearPlaying()
                }

                override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    val msg = "${logPrefix()}" + dc.`Əˑɓ_`(515982424)
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), msg)

                    // Failures are reported only while a play is in progress; load problems arrive
                    // through onLoad instead.
                    if (mIsPlaying) {
                        notifyFailedPlaying(0, null, 0, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                        clearPlaying()
                    }
                }

                override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {
                    val msg = "${logPrefix()}" + dc.`Əˑɓ_`(515983024) + result.name
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), msg)

                    when (result) {
                        AdResult.Success -> {
                            notifyPrepareSuccess()
                        }
                        // Both Failure and Empty count as a load failure: it is reported with
                        // skipToDb set, and the error is kept in error for the base worker.
                        AdResult.Failure, AdResult.Empty -> {
                            val resultStr = dc.`Əˑɓ_`(515995960) + result.name
                            sendLoadFail(adNetworkKey, message = resultStr, skipToDb = true)
                            error = AdNetworkError(adNetworkKey, message = resultStr)
                        }
                    }
                }

                override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    val msg = "${logPrefix()}" + dc.`_̓ȏƒǑ`(1861054625)
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), msg)

                    notifyShownPlaying()
                }

                override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    val msg = "${logPrefix()}" + dc.`ʒʔ̔Ɠ`(-1399482902)
                    LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), msg)
                }
            }
        }
    }

    private fun loadVideo() {
        AdfurikunSdk.appContext?.let { context ->
            interstitialVideo?.let {
                // An instance that is already loaded is left alone, so super.postLoad runs only
                // when a load really starts.
                if (!it.isLoaded) {
                    super.postLoad()
                    it.load(context)
                }
            }
        }
    }

    override fun postLoad() {
        // If mainThreadHandler is null, nothing is posted and no load happens.
        AdfurikunSdk.mainThreadHandler?.post {
            loadVideo()
        }
    }

    override fun initWorker() {
        val msg = "${logPrefix()}" + dc.`ʎɎǒˏ`(786240175)
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), msg)

        AdfurikunSdk.appContext?.let {
            // A tag given as the literal text "null" is treated as missing, so the SDK gets a null
            // tag rather than that string.
            val tag: String? = extras()?.getString(dc.`ʎɎǒˏ`(786764695)).let {
                if (it == "null") null else it
            }
            appSid = extras()?.getString(dc.`_͎ɍɒ_`(-2048020795))

            // A missing or blank sid stops setup before any state is saved, and mIsSdkInitialized
            // stays false.
            if (appSid.isNullOrBlank()) {
                val errMsg = "${logPrefix()}" + dc.`_͎ɍɒ_`(-2049142419)
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errMsg)
                sendInitFail(errMsg)
                return
            }

            // The state stays INITIALIZING while setup runs and goes back to NOTHING once the
            // instance exists.
            FileUtil.saveAdnwState(contextForState(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

            AdNetworkSetting.setAmoAd(mIsTestMode)

            initVideo(it, appSid!!, tag)

            mSdkVersion = dc.`ǌƑˎˌ`(-161551506)

            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}" + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion)
            FileUtil.saveAdnwState(contextForState(), adNetworkKey, FileUtil.AdnwState.NOTHING)

            mIsSdkInitialized = true
        }
    }

    override fun isCheckParams(options: Bundle): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun destroy() {
        super.destroy()

        // When appContext is null, the instance is neither dismissed nor cleared.
        AdfurikunSdk.appContext?.let { context ->
            interstitialVideo?.let {
                it.dismiss(context)
            }
            interstitialVideo = null
        }
    }

    override fun isPrepared(): Boolean {
        // A missing instance counts as not loaded. For example, if isLoaded is true and mIsPlaying
        // is false the result is true, but during a play it is false.
        val isPrepared = interstitialVideo?.isLoaded.let {
            it ?: false
        } && !mIsPlaying

        val msg = "${logPrefix()}" + dc.`ʒʔ̔Ɠ`(-1399474686) + isPrepared
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), msg)

        return isPrepared
    }

    override fun play() {
        super.play()

        AdfurikunSdk.appContext?.let {
            // The flag is set before show, so isPrepared already reports false and onFailed
            // already counts as playing while the video opens.
            mIsPlaying = true
            interstitialVideo?.show(it)
        }
    }
}
