/*
 * Connects a Five native ad slot to the LightAdWorker lifecycle. initWorker reads the app id and
 * slot id from adOptions and initializes the Five SDK if it is not already initialized. loadAd
 * posts startLoad to the main thread, which builds a FiveAdNative and attaches the two lazily
 * created listeners. The load listener reports native or rectangle ad info, and the event listener
 * forwards click, play, impression and view-through to the base-class notifications. The loaded
 * flag ties these together: it is set on load success, cleared on load error or impression, and
 * read by isPrepared and loadAd.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdNativeEventListener
import com.xshield.dc

/**
 * adNetworkKey is passed into every info object and error this worker reports.
 */
internal class LightAdWorker_FiveCustom(private val adNetworkKey: String) : LightAdWorker() {
    private var eventListener: FiveAdNativeEventListener? = null
    private var loadListener: FiveAdLoadListener? = null
    /**
     * Stays true from a successful load until an impression or load error. While it is true,
     * loadAd will not start another load.
     */
    private var loaded: Boolean = false
    /**
     * Holds the FiveAdNative from the latest startLoad. Each load replaces it, and destroy clears
     * it.
     */
    private var nativeAd: FiveAdNative? = null
    /**
     * Set by initWorker. loadAd does nothing while it is null or blank.
     */
    private var slotId: String? = null

    /**
     * The listener is built once and reused by every FiveAdNative this worker creates. After
     * destroy clears it, the next call builds a new one.
     */
    private fun getOrCreateLoadListener(): FiveAdLoadListener? {
        if (this.loadListener == null) {
            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                    val slotId = fiveAdInterface.slotId
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        logPrefix() + dc.`_͎ɍɒ_`(-2049147019) + slotId
                    )
                    loaded = true
                    // Native mode reports AdfurikunNativeAdInfo with a media type. Otherwise the
                    // ad is reported as rectangle info. Both wrap the nativeAd current at callback
                    // time.
                    if (isNativeAd()) {
                        val nativeAdInfo = AdfurikunNativeAdInfo(
                            null,
                            adNetworkKey,
                            slotId,
                            FiveParts(null, this@LightAdWorker_FiveCustom, nativeAd)
                        )
                        val creativeType = fiveAdInterface.creativeType
                        // MOVIE maps to "Movie" and IMAGE to "Image". UNKNOWN or any other
                        // creative type stays "Unknown".
                        var mediaTypeStatus = "Unknown"
                        if (creativeType != CreativeType.UNKNOWN) {
                            if (creativeType == CreativeType.MOVIE) {
                                mediaTypeStatus = "Movie"
                            } else if (creativeType == CreativeType.IMAGE) {
                                mediaTypeStatus = "Image"
                            }
                        }
                        nativeAdInfo.mediaTypeStatus = mediaTypeStatus
                        notifyLoadSuccess(nativeAdInfo)
                    } else {
                        notifyLoadSuccess(
                            AdfurikunRectangleAdInfo(
                                null,
                                adNetworkKey,
                                slotId,
                                FiveParts(null, this@LightAdWorker_FiveCustom, nativeAd)
                            )
                        )
                    }
                }

                override fun onFiveAdLoadError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        logPrefix() + dc.`_̓ȏƒǑ`(1861065953) + fiveAdInterface.slotId + dc.`ʏ͔ǌɑ`(
                            -1368330004
                        ) + fiveAdErrorCode.value
                    )
                    notifyLoadFail(
                        AdNetworkError(
                            adNetworkKey,
                            fiveAdErrorCode.value
                        )
                    )
                    // loaded is cleared only after the failure is reported, so a later loadAd can
                    // retry.
                    loaded = false
                }
            }
        }
        return this.loadListener
    }

    private fun getOrCreateEventListener(): FiveAdNativeEventListener? {
        if (this.eventListener == null) {
            eventListener = object : FiveAdNativeEventListener {
                override fun onClick(ad: FiveAdNative) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`_͎ɍɒ_`(-2049300187))
                    notifyClick()
                }

                override fun onImpression(ad: FiveAdNative) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.ǌƑˎˌ(-161983210))
                    // An impression starts viewability checking and clears loaded, allowing the
                    // next loadAd to fetch a fresh ad.
                    createViewableChecker()
                    loaded = false
                }

                override fun onPause(ad: FiveAdNative) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399641982))
                }

                override fun onPlay(ad: FiveAdNative) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʒʔ̔Ɠ`(-1399646294))
                    notifyStart()
                }

                override fun onRemove(ad: FiveAdNative) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`Ɏ̑ˎƓ`(-412105493))
                }

                override fun onViewError(ad: FiveAdNative, fiveAdErrorCode: FiveAdErrorCode) {
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        logPrefix() + dc.ǌƑˎˌ(-161977634) + ad.slotId + dc.Əˑɓ_(
                            516003648
                        ) + fiveAdErrorCode.value
                    )
                    // View errors go through the same load-failure path as load errors, carrying
                    // the Five error code value.
                    notifyLoadFail(
                        AdNetworkError(
                            adNetworkKey,
                            fiveAdErrorCode.value
                        )
                    )
                }

                override fun onViewThrough(ad: FiveAdNative) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.ǌƑˎˌ(-161977178))
                    // Full view-through is reported as a finished ad with true.
                    handleAdFinished(true)
                }
            }
        }
        return this.eventListener
    }

    /**
     * Runs on the main thread, posted by loadAd, so slotId is non-blank here. If appContext is
     * null it returns without any notification.
     */
    private fun startLoad() {
        val context = AdfurikunSdk.appContext ?: return
        val fiveAdNative = FiveAdNative(context, slotId)
        nativeAd = fiveAdNative
        // Both listeners are attached before loadAdAsync so no callback is missed.
        getOrCreateLoadListener()?.let { fiveAdNative.setLoadListener(it) }
        getOrCreateEventListener()?.let { fiveAdNative.setEventListener(it) }
        fiveAdNative.loadAdAsync()
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    /**
     * After the base-class teardown, all three references are dropped. Listeners are rebuilt
     * lazily if the worker loads again.
     */
    override fun destroy() {
        super.destroy()
        nativeAd = null
        loadListener = null
        eventListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun getAdView(): View? {
        return null
    }

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.ʎɎǒˏ(786240175))
        // Without appContext the method returns before applyOptionValue. On every other path,
        // including missing ids, applyOptionValue still runs at the end.
        val context = AdfurikunSdk.appContext ?: return
        val fiveAppId = adOptions()?.getString("app_id")
        if (fiveAppId != null) {
            val slotId = adOptions()?.getString(dc.Əˑɓ_(516008416))
            this.slotId = slotId
            // A blank slot id is logged and no adapter state is saved. mIsSdkInitialized stays
            // unchanged.
            if (slotId.isNullOrBlank()) {
                LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.`ʏ͔ǌɑ`(-1368358276))
            } else {
                // INITIALIZING is recorded before initialization and NOTHING after it, so any
                // saved state around a failed initialization stays INITIALIZING.
                FileUtil.saveAdnwState(
                    appId(),
                    adNetworkKey,
                    FileUtil.AdnwState.INITIALIZING
                )
                // The Five SDK is initialized only if no earlier call did so. mSdkVersion is set
                // only on this path.
                if (!FiveAd.isInitialized()) {
                    val fiveAdConfig = FiveAdConfig(fiveAppId)
                    AdNetworkSetting.setFive(fiveAdConfig, mIsTestMode)
                    FiveAd.initialize(context, fiveAdConfig)
                    mSdkVersion = FiveAd.getSdkSemanticVersion()
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        logPrefix() + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion
                    )
                }
                // This flag is set even when Five was already initialized before this call.
                mIsSdkInitialized = true
                FileUtil.saveAdnwState(
                    appId(),
                    adNetworkKey,
                    FileUtil.AdnwState.NOTHING
                )
            }
        } else {
            LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), logPrefix() + dc.ǌƑˎˌ(-161597066))
        }
        applyOptionValue(adOptions()?.getString(dc.ʎɎǒˏ(787785391)))
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun isPrepared(): Boolean {
        LogUtil.d(
            dc.`_̓ȏƒǑ`(1861167593),
            logPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + loaded
        )
        return loaded
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isSdkInitialized(): Boolean {
        // Both the worker's own flag and the Five SDK state must be true.
        return mIsSdkInitialized && FiveAd.isInitialized()
    }

    override fun loadAd() {
        // With no current activity, no slot id, or an ad already loaded, the method returns
        // without notifying anything.
        if (AdfurikunSdk.currentActivity == null) {
            return
        }
        if (!slotId.isNullOrBlank() && !loaded) {
            try {
                AdfurikunSdk.mainThreadHandler?.post(Runnable { startLoad() })
            } catch (e: Exception) {
                notifyLoadFail(
                    AdNetworkError(
                        adNetworkKey
                    )
                )
            }
        }
    }

    override fun pause() {
        // pause stops viewability checking before the base pause, and resume restarts it after the
        // base resume.
        stopViewableChecker()
        super.pause()
    }

    override fun play() {
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }
}
