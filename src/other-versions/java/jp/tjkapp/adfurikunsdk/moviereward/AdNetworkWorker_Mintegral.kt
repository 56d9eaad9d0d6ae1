/*
 * Wraps the MBridge SDK's reward-video and new-interstitial handlers in the AdNetworkWorker
 * contract. initWorker checks four init parameters, starts SDK initialization through a listener
 * and builds at most one handler, chosen by isMovieInterstitial. loadAd, isPrepared and play make
 * that same check to reach the handler, so its result must not change after init. Listener
 * callbacks turn ad events into base-class notifications. mIsSdkInitialized and the saved adnw
 * state are set from the init callbacks, while mIsPlaying is set in play and read by isPrepared.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener
import com.xshield.dc

/**
 * adNetworkKey is returned by getAdNetworkKey and also keys the saved adnw state, load-failure
 * reports and AdNetworkError objects, so every record this worker writes is tied to it.
 */
class AdNetworkWorker_Mintegral(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Set only by createRewardVideoHandler, when isMovieInterstitial is false. It stays null
     * before init, after destroy and in interstitial mode, and then the reward branches of loadAd,
     * play and isPrepared do nothing or report false.
     */
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    /**
     * Set only by createInterstitialHandler. The null cases match rewardVideoHandler.
     */
    private var interstitialHandler: MBNewInterstitialHandler? = null

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun initWorker() {
        val tagName = dc.`_̓ȏƒǑ`(1861167593)
        LogUtil.d(tagName, "$mLogPrefix${dc.`ʏ͔ǌɑ`(-1367903436)}")

        val context = AdfurikunSdk.appContext
        // Without an app context the method returns quietly: initFailed is not called, no handler
        // is built and isPrepared stays false.
        if (context != null) {

            val appKey = mInitParams?.getString("app_key") ?: ""
            val appID = mInitParams?.getString("app_id") ?: ""
            // Both credentials are checked before anything else. For example, app_key "abc" with
            // app_id "  " is blank, so initFailed fires before any state is written or any handler
            // is built.
            if (appKey.isBlank() || appID.isBlank()) {
                val errorMessage = "$mLogPrefix${dc.`ʎɎǒˏ`(786065447)}"
                LogUtil.d(tagName, errorMessage)
                initFailed(errorMessage)
                return
            }

            val placementId = mInitParams?.getString("placement_id") ?: ""
            val unitId = mInitParams?.getString(dc.`ǌƑˎˌ`(-161887698)) ?: ""
            // The second check works the same way for the placement and unit ids. The unit id is
            // read under a key from a dc lookup.
            if (placementId.isBlank() || unitId.isBlank()) {
                val errorMessage = "$mLogPrefix${dc.`ǌƑˎˌ`(-161887330)}"
                LogUtil.d(tagName, errorMessage)
                initFailed(errorMessage)
                return
            }

            // Set to INITIALIZING before sdk.init, and either init callback resets it to NOTHING,
            // so this state marks only that an init is in flight.
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)

            // SDK Init
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            val configurationMap = sdk.getMBConfigurationMap(appID, appKey)
            // If the configuration map is null, sdk.init is never called and mIsSdkInitialized
            // stays false, yet the handler below is still created.
            if (configurationMap != null) {
                AdNetworkSetting.setMintegral(context, sdk)
                // The code after this call does not wait for the listener, so the handler may be
                // built while init is still running.
                sdk.init(configurationMap, context, object : SDKInitStatusListener {
                    // A failure only clears the saved state and logs. It does not call initFailed,
                    // so a failed init shows only as isSdkInitialized staying false.
                    override fun onInitFail(message: String?) {
                        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)

                        val msg = "$mLogPrefix${dc.`Əˑɓ_`(516302552)}$message"
                        LogUtil.d(tagName, msg)
                    }

                    override fun onInitSuccess() {
                        mIsSdkInitialized = true

                        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)

                        val msg = "$mLogPrefix${dc.`_̓ȏƒǑ`(1860850025)}"
                        LogUtil.d(tagName, msg)
                    }
                })

            }

            // Only one handler exists per worker, so every later method must branch on the same
            // isMovieInterstitial result.
            if (isMovieInterstitial()) {
                createInterstitialHandler(context, placementId, unitId)
            } else {
                createRewardVideoHandler(context, placementId, unitId)
            }

            // The version is taken from a dc lookup, not read from the sdk object.
            mSdkVersion = dc.`_͎ɍɒ_`(-2049198211)

            val msg = "$mLogPrefix${dc.`ʏ͔ǌɑ`(-1368369468)}$mSdkVersion"
            LogUtil.d(tagName, msg)
        }
    }

    private fun createRewardVideoHandler(context: Context, placementId: String, unitId: String) {
        val tagName = dc.`_̓ȏƒǑ`(1861167593)

        rewardVideoHandler = MBRewardVideoHandler(context, placementId, unitId)
        rewardVideoHandler?.let { handler ->
            handler.setRewardVideoListener(object : RewardVideoListener {
                override fun onAdShow(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`ʒʔ̔Ɠ`(-1399667214)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    onAdShown()
                }

                override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
                    val msg = "$mLogPrefix${dc.`_͎ɍɒ_`(-2049194667)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    // The close is reported to the base class first, and afterAdClose runs after
                    // it.
                    notifyAdClose()
                    afterAdClose()
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`_̓ȏƒǑ`(1860837961)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }

                // This callback only logs. Readiness is reported only from onVideoLoadSuccess.
                override fun onLoadSuccess(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`Ɏ̑ˎƓ`(-412217125)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }

                override fun onShowFail(ids: MBridgeIds?, message: String?) {
                    val msg = "$mLogPrefix${dc.`ʏ͔ǌɑ`(-1367931428)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}${dc.`_͎ɍɒ_`(-2048891083)}$message"
                    LogUtil.d(tagName, msg)
                    // A null message becomes an empty string, and every show failure is reported
                    // as INTERNAL_ERROR.
                    notifyFailedPlaying(errorMessage = message ?: "", errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun onVideoAdClicked(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`_̓ȏƒǑ`(1860839737)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`_̓ȏƒǑ`(1860840425)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    notifyFinishPlaying()
                }

                override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
                    val msg = "$mLogPrefix${dc.`Əˑɓ_`(516301408)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}${dc.`_͎ɍɒ_`(-2048891083)}$message"
                    LogUtil.d(tagName, msg)
                    // Every load failure is marked retryable and reported before onLoadError hands
                    // the same message to the base class.
                    sendLoadFail(adNetworkKey, message = message ?: "", isNeedRetry = true)
                    onLoadError(AdNetworkError(adNetworkKey, message = message ?: ""))
                }

                override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`_̓ȏƒǑ`(1860840505)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    notifyPrepareSuccess()
                }
            })
        }
    }

    private fun createInterstitialHandler(context: Context, placementId: String, unitId: String) {
        val tagName = dc.`_̓ȏƒǑ`(1861167593)

        interstitialHandler = MBNewInterstitialHandler(context, placementId, unitId)
        interstitialHandler?.let { handler ->
            handler.setInterstitialVideoListener(object : NewInterstitialListener {
                override fun onAdShow(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`ʒʔ̔Ɠ`(-1399663622)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    onAdShown()
                }

                override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
                    val msg = "$mLogPrefix${dc.`ʒʔ̔Ɠ`(-1399662742)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    notifyAdClose()
                    afterAdClose()
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`ǌƑˎˌ`(-161894738)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }

                // This callback only logs. notifyPrepareSuccess is sent only from
                // onResourceLoadSuccess.
                override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`Əˑɓ_`(516308552)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }

                override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
                    val msg = "$mLogPrefix${dc.`Ɏ̑ˎƓ`(-412218341)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}${dc.`_͎ɍɒ_`(-2048891083)}$message"
                    LogUtil.d(tagName, msg)
                    sendLoadFail(adNetworkKey, message = message ?: "", isNeedRetry = true)
                    onLoadError(AdNetworkError(adNetworkKey, message = message ?: ""))
                }

                override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`ǌƑˎˌ`(-161897666)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    notifyPrepareSuccess()
                }

                override fun onShowFail(ids: MBridgeIds?, message: String?) {
                    val msg = "$mLogPrefix${dc.`Ɏ̑ˎƓ`(-412219341)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}${dc.`_͎ɍɒ_`(-2048891083)}$message"
                    LogUtil.d(tagName, msg)
                    notifyFailedPlaying(errorMessage = message ?: "", errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`Ɏ̑ˎƓ`(-412218733)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                    notifyFinishPlaying()
                }

                // This callback only logs. Close handling for this handler is in onAdClose.
                override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
                    val msg = "$mLogPrefix${dc.`_̓ȏƒǑ`(1860842281)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }

                // Clicks are logged only. No base-class notification is sent.
                override fun onAdClicked(ids: MBridgeIds?) {
                    val msg = "$mLogPrefix${dc.`_͎ɍɒ_`(-2049184947)}${ids?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${ids?.unitId}"
                    LogUtil.d(tagName, msg)
                }
            })
        }
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun isPrepared(): Boolean {
        val tagName = dc.`_̓ȏƒǑ`(1861167593)

        // The reward path also requires that nothing is playing. With a ready handler and
        // mIsPlaying true it returns false, and with a null handler either path returns false. The
        // interstitial path checks only isReady.
        val prepared = if (isMovieInterstitial()) {
            interstitialHandler?.isReady ?: false
        } else {
            rewardVideoHandler?.let { (it.isReady && !mIsPlaying) } ?: false
        }

        val msg = "$mLogPrefix${dc.`ʒʔ̔Ɠ`(-1399474686)}$prepared"
        LogUtil.d(tagName, msg)
        return prepared
    }

    /**
     * super.loadAd and handler.load run only when the handler exists and is not ready yet, so
     * repeated calls on a loaded ad do nothing.
     */
    override fun loadAd() {
        if (isMovieInterstitial()) {
            interstitialHandler?.let { handler ->
                if (!handler.isReady) {
                    super.loadAd()
                    handler.load()
                }
            }
        } else {
            rewardVideoHandler?.let { handler ->
                if (!handler.isReady) {
                    super.loadAd()
                    handler.load()
                }
            }
        }
    }

    /**
     * super.play always runs first. The handler is touched only if it is ready, and otherwise play
     * does nothing further here.
     */
    override fun play() {
        super.play()

        if (isMovieInterstitial()) {
            interstitialHandler?.let { handler ->
                if (handler.isReady) {
                    // The mute setting is applied only for ENABLE or DISABLE. Any other sound
                    // status leaves the handler's setting unchanged.
                    if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
                        handler.playVideoMute(2)
                    } else if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
                        handler.playVideoMute(1)
                    }
                    // mIsPlaying is set before show, so the flag is already true when show is
                    // called.
                    mIsPlaying = true
                    handler.show()
                }
            }
        } else {
            rewardVideoHandler?.let { handler ->
                if (handler.isReady) {
                    // Setting the flag before show makes isPrepared return false for the reward
                    // handler from this point on.
                    mIsPlaying = true
                    if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
                        handler.playVideoMute(2)
                    } else if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
                        handler.playVideoMute(1)
                    }
                    handler.show()
                }
            }
        }
    }

    /**
     * Base-class cleanup runs first. Each handler then drops its video cache and is set to null,
     * so later calls to loadAd, play and isPrepared find no handler.
     */
    override fun destroy() {
        super.destroy()

        rewardVideoHandler?.clearVideoCache()
        rewardVideoHandler = null

        interstitialHandler?.clearVideoCache()
        interstitialHandler = null
    }
}
