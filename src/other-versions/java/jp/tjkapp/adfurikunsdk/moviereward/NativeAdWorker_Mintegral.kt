/*
 * Adapts Mintegral's native advanced ad to the NativeAdWorker lifecycle. initWorker reads the keys
 * from the network options, starts the SDK asynchronously and builds the handler. That handler
 * later loads, shows, pauses and releases the ad. One shared listener turns the handler's
 * callbacks into notify calls on the base class. adHandler, adInfo and mIsSdkInitialized hold the
 * shared state: initWorker must run before loadAd does anything, and only a successful load makes
 * isPrepared true.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.SDKInitStatusListener
import com.xshield.dc

internal class NativeAdWorker_Mintegral(private val adNetworkKey: String) : NativeAdWorker() {

    /**
     * Created in initWorker, then released and cleared in destroy. While it is null, loadAd does
     * nothing and getNativeAdView returns null.
     */
    private var adHandler: MBNativeAdvancedHandler? = null
    /**
     * Built lazily by getAdListener, so every setAdListener call gets the same instance.
     */
    private var adListener: NativeAdvancedAdListener? = null

    /**
     * Set only by a successful load callback. A created handler alone therefore does not count as
     * ready.
     */
    private var adInfo: AdfurikunNativeAdInfo? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun getNativeAdView(): View? {
        return adHandler?.adViewGroup
    }

    /**
     * With no current activity this does nothing and reports no error. App key and app id are
     * checked first, then placement id and unit id, and each missing pair is reported through
     * reportInitError.
     */
    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.ʎɎǒˏ(786240175)}")
        val activity = AdfurikunSdk.currentActivity
        if (activity != null) {
            val appKey = adNetworkOptions()?.getString("app_key") ?: ""
            val appId = adNetworkOptions()?.getString("app_id") ?: ""
            if (appKey.isNotBlank() && appId.isNotBlank()) {
                val placementId = adNetworkOptions()?.getString("placement_id") ?: ""
                val unitId = adNetworkOptions()?.getString(dc.ǌƑˎˌ(-161887698)) ?: ""
                if (placementId.isNotBlank() && unitId.isNotBlank()) {
                    // The saved state moves from INITIALIZING to NOTHING within this call, while
                    // the SDK init result arrives later through the listener.
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                    val bridgeSdkImpl = MBridgeSDKFactory.getMBridgeSDK()
                    // When the configuration map is null, SDK init is skipped but the handler
                    // below is still built, so mIsSdkInitialized stays false.
                    val map = bridgeSdkImpl.getMBConfigurationMap(appId, appKey)
                    if (map != null) {
                        AdNetworkSetting.setMintegral(activity, bridgeSdkImpl)
                        bridgeSdkImpl.init(map, activity.applicationContext, object : SDKInitStatusListener {
                            override fun onInitSuccess() {
                                // Only this callback sets the flag that isSdkInitialized reads; a
                                // failure just logs.
                                mIsSdkInitialized = true
                                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_̓ȏƒǑ`(1860850025)}")
                            }
                            override fun onInitFail(message: String?) {
                                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.Əˑɓ_(516302552)}$message")
                            }
                        })
                    }
                    // The handler is created right after the init call, without waiting for init
                    // to finish.
                    adHandler = MBNativeAdvancedHandler(activity, placementId, unitId)
                    adHandler?.setAdListener(getAdListener())
                    // At density 1, 320 by 180 fits to 230 by 180, since 180 × 1.28 = 230.4 is
                    // truncated.
                    val size = Util.convertDpToPx(activity, 320) to Util.convertDpToPx(activity, 180)
                    val (w, h) = fitToAspectRatio(size.first, size.second)
                    adHandler?.setNativeViewSize(w, h)
                    adHandler?.setCloseButtonState(MBMultiStateEnum.negative)
                    // Starts in mute state 1, the same value play uses when sound is disabled.
                    adHandler?.setPlayMuteState(1)
                    adHandler?.autoLoopPlay(3)
                    mSdkVersion = dc.`_͎ɍɒ_`(-2049198211)
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1368369468)}${mSdkVersion}")
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                } else {
                    val errorMessage = "${logPrefix()}${dc.ǌƑˎˌ(-161887330)}"
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errorMessage)
                    reportInitError(errorMessage)
                }
            } else {
                val errorMessage = "${logPrefix()}${dc.ʎɎǒˏ(786065447)}"
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errorMessage)
                reportInitError(errorMessage)
            }
        }
    }

    override fun isPrepared(): Boolean {
        // False before a successful load and after destroy, because both the view group and adInfo
        // are needed.
        val prepared = (adHandler?.adViewGroup != null && adInfo != null)
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + prepared)
        return prepared
    }

    /**
     * Creates no views; setup and changeAdSize both only resize through updateLayoutParams.
     */
    override fun setup(width: Int, height: Int) {
        updateLayoutParams(width, height)
    }

    override fun changeAdSize(width: Int, height: Int) {
        updateLayoutParams(width, height)
    }

    // Fits the given size to a width/height ratio of at most 1.28
    private fun fitToAspectRatio(targetWidth: Int, targetHeight: Int): Pair<Int, Int> {
        // Either branch ends near a ratio of 1.28, up to truncation. For example, 320x180 (ratio
        // 1.78) gives 230x180, and 300x300 (ratio 1) gives 300x234, since 300 / 1.28 = 234.4. A
        // zero height gives an infinite ratio and a width of 0.
        val targetRatio = (targetWidth.toFloat() / targetHeight.toFloat())
        val maxRatio = 1.28f
        return if (targetRatio > maxRatio) {
            Pair((targetWidth / targetRatio * maxRatio).toInt(), targetHeight)
        } else {
            Pair(targetWidth, (targetHeight / maxRatio * targetRatio).toInt())
        }
    }

    /**
     * Centres the fitted size in a FrameLayout, and does nothing while the handler or its view
     * group is null.
     */
    private fun updateLayoutParams(w: Int, h: Int) {
        val param = fitToAspectRatio(w, h)
        val layoutParams = FrameLayout.LayoutParams(param.first, param.second)
        layoutParams.gravity = Gravity.CENTER
        adHandler?.adViewGroup?.layoutParams = layoutParams
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    /**
     * super.loadAd runs only when a handler exists, so before initWorker nothing is recorded or
     * loaded.
     */
    override fun loadAd() {
        adHandler?.let {
            super.loadAd()
            it.load()
        }
    }

    override fun play() {
        super.play()
        // Sound ENABLE maps to mute state 2 and DISABLE to 1; any other status keeps the current
        // state.
        AdfurikunMovieOptions.let {
            if (it.soundStatus == AdfurikunSdk.Sound.ENABLE) {
                adHandler?.setPlayMuteState(2)
            } else if (it.soundStatus == AdfurikunSdk.Sound.DISABLE) {
                adHandler?.setPlayMuteState(1)
            }
        }

        adHandler?.onResume()

        (getNativeAdView()?.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = Gravity.CENTER
            getNativeAdView()?.layoutParams = it
        }
    }

    override fun pause() {
        super.pause()
        adHandler?.onPause()
    }

    override fun resume() {
        super.resume()
        adHandler?.onResume()
    }

    override fun destroy() {
        super.destroy()
        // Releases the handler before dropping the references. A later getAdListener call would
        // then build a fresh listener.
        adHandler?.release()
        adHandler = null
        adListener = null
        adInfo = null
    }

    /**
     * Creates the listener once and reuses it until destroy clears it.
     */
    private fun getAdListener(): NativeAdvancedAdListener {
        if (adListener == null) {
            adListener = object : NativeAdvancedAdListener {
                override fun onLoadSuccessed(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.Əˑɓ_(516172784)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                    // A null id skips the success notice and leaves adInfo unset, so isPrepared
                    // stays false.
                    id?.let {
                        val info = AdfurikunNativeAdInfo(this@NativeAdWorker_Mintegral, adNetworkKey, it.placementId)
                        notifyLoadSuccess(info)
                        adInfo = info
                    }
                }

                override fun onLoadFailed(id: MBridgeIds?, message: String?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_̓ȏƒǑ`(1860706665)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}${dc.`_͎ɍɒ_`(-2048891083)}$message")
                    // Reports code 0 with the SDK message, which may be null, then notifies the
                    // base class.
                    sendLoadFail(adNetworkKey,0, message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, message = message))
                }

                override fun onLogImpression(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`Ɏ̑ˎƓ`(-412347925)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                    // An impression is reported to the base class as the movie start.
                    notifyMovieStart()
                }

                override fun onClick(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`Ɏ̑ˎƓ`(-412348837)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                    notifyClick()
                }

                // This callback and the ones after it only log.
                override fun onLeaveApp(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`ʏ͔ǌɑ`(-1368056364)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                }

                override fun showFullScreen(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`_͎ɍɒ_`(-2049326155)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                }

                override fun closeFullScreen(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.`Ɏ̑ˎƓ`(-412348533)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                }

                override fun onClose(id: MBridgeIds?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${logPrefix()}${dc.ʎɎǒˏ(785907855)}${id?.placementId}${dc.`_͎ɍɒ_`(-2049190619)}${id?.unitId}")
                }
            }
        }
        return adListener!!
    }
}
