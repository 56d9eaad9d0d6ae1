/*
 * Connects a Five native ad slot to the NativeAdWorker contract. initWorker reads the app ID and
 * slot from getOptions(), initializes the shared FiveAd SDK if needed and records progress through
 * FileUtil. startLoad posts loadNativeAd to the main thread, which builds a FiveAdNative for
 * slotId and attaches listeners that are created once and reused. Those listeners turn SDK
 * callbacks into base-class notifications, and the state of nativeAd decides readiness and whether
 * a new load may start. initWorker must succeed before startLoad, because slotId is only set
 * there.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener
import com.xshield.dc
import java.util.EnumSet

open class NativeAdWorker_FiveCustom(private val adNetworkKey: String) : NativeAdWorker() {
    /**
     * Set only in initWorker, after app_id passes its check; while it stays null or blank,
     * startLoad does nothing.
     */
    private var slotId: String? = null
    /**
     * Replaced on every loadNativeAd call. Its state drives isPrepared, the startLoad guard and
     * the suppression of load errors.
     */
    private var nativeAd: FiveAdNative? = null

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.ʎɎǒˏ(786240175)}")

        // Without an app context the whole body is skipped, including setAdvertisingId, and
        // mIsSdkInitialized keeps its previous value.
        AdfurikunSdk.getAppContext()?.let { context ->
            val appId = getOptions()?.getString("app_id")
            // On this path slotId is never read, so a later startLoad finds it null and loads
            // nothing.
            if (appId == null) {
                val msg = "${getLogPrefix()}${dc.ǌƑˎˌ(-161597066)}"
                LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), msg)
                handleInitError(msg)
            } else {
                slotId = getOptions()?.getString(dc.Əˑɓ_(516008416))
                if (slotId.isNullOrBlank()) {
                    val msg = "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1368358276)}"
                    LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), msg)
                    handleInitError(msg)
                } else {
                    // INITIALIZING is saved before the SDK call and NOTHING after it, both
                    // synchronously within this branch.
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                    // FiveAd is a singleton, so when another worker has already initialized it,
                    // the config built here is never applied and the earlier one stays in effect.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId).apply {
                            formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                        }

                        // setFive receives the config and mIsTestMode before initialize, so
                        // anything it sets takes effect at initialization.
                        AdNetworkSetting.setFive(config, mIsTestMode)
                        FiveAd.initialize(context, config)
                    }

                    // Set even when initialization happened elsewhere; isSdkReady also checks
                    // FiveAd.isInitialized, so both must hold.
                    mIsSdkInitialized = true

                    val version = FiveAd.getSingleton().version
                    mSdkVersion = version.toString()
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1368369468)}${mSdkVersion}")
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                }
            }
            // Runs after either branch, on error and on success alike, as long as an app context
            // exists.
            setAdvertisingId(getOptions()?.getString(dc.ʎɎǒˏ(787785391)))
        }
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isCheckParams(
        options: Bundle?
    ): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun changeAdSize(
        width: Int,
        height: Int
    ) {
        // NOP
    }

    override fun isSdkReady(): Boolean {
        return mIsSdkInitialized && FiveAd.isInitialized()
    }

    override fun isPrepared(): Boolean {
        // A null nativeAd gives a null state, which is not LOADED, so the result is false.
        val prepared = nativeAd?.state == FiveAdState.LOADED
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʒʔ̔Ɠ`(-1399474686)}$prepared")
        return prepared
    }

    override fun getNativeAdView(): View? {
        return null
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun startLoad() {
        if (!slotId.isNullOrBlank()) {
            // A missing nativeAd counts as NOT_LOADED, so the first call loads. While an ad is
            // LOADING or LOADED, the call is skipped so an ad in flight or ready is not replaced.
            val state = nativeAd?.state ?: FiveAdState.NOT_LOADED
            if (state != FiveAdState.LOADING && state != FiveAdState.LOADED) {
                try {
                    // If the handler is null, nothing is posted and no failure is notified. Any
                    // exception from posting is swallowed the same way.
                    AdfurikunSdk.getMainThreadHandler()?.post {
                        loadNativeAd()
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    override fun play() {
        // NOP
    }

    /**
     * Clearing the listeners makes the getters build fresh ones on the next load.
     */
    override fun destroy() {
        super.destroy()
        nativeAd = null
        loadListener = null
        viewEventListener = null
    }

    private fun loadNativeAd() {
        AdfurikunSdk.getAppContext()?.let { context ->
            val fiveAdNative = FiveAdNative(context, slotId)
            // Stored before loading starts, so isPrepared and the listener callbacks read this
            // instance. Any previous ad is simply dropped.
            nativeAd = fiveAdNative
            // The base startLoad runs after the ad object exists but before loadAdAsync starts the
            // request.
            super.startLoad()
            fiveAdNative.setLoadListener(getLoadListener())
            fiveAdNative.setViewEventListener(getViewEventListener())
            fiveAdNative.loadAdAsync()
        }
    }

    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    /**
     * Built once and kept until destroy, so every FiveAdNative created by loadNativeAd shares this
     * listener.
     */
    private fun getLoadListener() : FiveAdLoadListener {
        if (loadListener == null) {
            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(ad: FiveAdInterface) {
                    val slotId = ad.slotId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`_͎ɍɒ_`(-2049147019)}$slotId")

                    if (isNativeAdMode()) {
                        // FiveParts receives the nativeAd field as it is at callback time, not the
                        // ad parameter.
                        AdfurikunNativeAdInfo(this@NativeAdWorker_FiveCustom, getAdNetworkKey(), slotId, FiveParts(this@NativeAdWorker_FiveCustom, native = nativeAd)). apply {
                            // For example, CreativeType.MOVIE yields "Movie", IMAGE yields
                            // "Image", and any other type yields "Unknown".
                            mediaTypeStatus = when (ad.creativeType) {
                                CreativeType.MOVIE -> "Movie"
                                CreativeType.IMAGE -> "Image"
                                else -> "Unknown"
                            }
                        }.also {
                            notifyLoadSuccess(it)
                        }
                    } else {
                        AdfurikunRectangleAdInfo(this@NativeAdWorker_FiveCustom, getAdNetworkKey(), slotId, FiveParts(this@NativeAdWorker_FiveCustom, native = nativeAd)).also {
                            notifyLoadSuccess(it)
                        }
                    }
                }

                override fun onFiveAdLoadError(ad: FiveAdInterface, errorCode: FiveAdErrorCode) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`_̓ȏƒǑ`(1861065953)}${ad.slotId}${dc.`ʏ͔ǌɑ`(-1368330004)}${errorCode.value}")

                    // If the current nativeAd is already LOADED, a late error does not override
                    // the success that was already reported.
                    if (nativeAd?.state != FiveAdState.LOADED) {
                        sendLoadFail(getAdNetworkKey(), errorCode.value)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode.value))
                    }
                }
            }
        }
        return loadListener!!
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = object : FiveAdViewEventListener {
                override fun onFiveAdClick(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.Əˑɓ_(516162424)}")
                    notifyClick()
                }

                override fun onFiveAdClose(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412337765)}")
                }

                override fun onFiveAdImpression(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1368051892)}")
                    // Viewability tracking starts only when Five reports an impression.
                    createViewableChecker()
                }

                override fun onFiveAdPause(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.Əˑɓ_(516163448)}")
                }

                override fun onFiveAdRecover(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʒʔ̔Ɠ`(-1399793734)}")
                }

                override fun onFiveAdReplay(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.ʎɎǒˏ(785910935)}")
                    // After a replay, isReplay() stays true, so later start and view-through
                    // callbacks no longer notify.
                    setReplay(true)
                }

                override fun onFiveAdResume(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.ʎɎǒˏ(785911783)}")
                }

                override fun onFiveAdStall(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`ʏ͔ǌɑ`(-1368058116)}")
                }

                override fun onFiveAdStart(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.ǌƑˎˌ(-161763874)}${ad.slotId}")
                    if (!isReplay()) {
                        notifyMovieStart()
                    }
                }

                override fun onFiveAdViewError(ad: FiveAdInterface, errorCode: FiveAdErrorCode) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.ǌƑˎˌ(-161763410)}${ad.slotId}${dc.Əˑɓ_(516003648)}${errorCode.value}")
                    // View errors are only sent through sendLoadFail; notifyLoadFail is not called
                    // here.
                    sendLoadFail(getAdNetworkKey(), errorCode.value)
                }

                override fun onFiveAdViewThrough(ad: FiveAdInterface) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${getLogPrefix()}${dc.`Ɏ̑ˎƓ`(-412349165)}")
                    if (!isReplay()) {
                        // Only the first playthrough reports finish, passing true to
                        // notifyMovieFinish.
                        notifyMovieFinish(true)
                    }
                }
            }
        }
        return viewEventListener!!
    }
}
