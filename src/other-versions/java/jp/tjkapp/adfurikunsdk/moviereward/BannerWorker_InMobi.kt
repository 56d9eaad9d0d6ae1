/*
 * Connects the InMobi banner SDK to the BannerWorker contract. initWorker reads the account and
 * placement ids from the options, starts InMobi initialization and records the network state
 * around it. loadAd then builds an InMobiBanner sized as a banner or rectangle and loads it
 * through one shared listener. That listener turns InMobi callbacks into notifyLoadSuccess,
 * notifyLoadFail and notifyClick, and sets the loaded flag that isPrepared reports. initWorker
 * must run before loadAd, since loadAd uses the placementId it stores, and destroy releases both
 * the banner and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import com.xshield.dc

class BannerWorker_InMobi : BannerWorker {

    private val networkKey: String
    private var accountId: String = ""
    /**
     * Stays 0 until initWorker parses placement_id, so a load before initWorker would request
     * placement 0.
     */
    private var placementId: Long = 0

    /**
     * Only onAdLoadSucceeded sets this, and loadAd sets it back to false for each new banner.
     */
    private var loaded = false
    /**
     * Rebuilt on every loadAd, cleared by destroy, and returned by getNativeAdView as the view to
     * show.
     */
    private var banner: InMobiBanner? = null

    constructor(adNetworkKey: String) : super() {
        networkKey = adNetworkKey
    }

    override fun initWorker() {
        val context = AdfurikunSdk.getAppContext()
        // With no app context the method returns without any notification.
        if (context != null) {
            val placementIdStr = getOptions()?.getString("placement_id")
            val accountIdStr = getOptions()?.getString(dc.`ʏ͔ǌɑ`(-1368337388))
            // Both ids are required, and a missing or blank one goes to notifyInitFail instead.
            if (!accountIdStr.isNullOrBlank() && !placementIdStr.isNullOrBlank()) {
                // The state stays INITIALIZING until the InMobi callback writes NOTHING, whether
                // or not initialization succeeded.
                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

                // placement_id must be a decimal string in Long range, because toLong throws
                // otherwise.
                placementId = placementIdStr.toLong()
                accountId = accountIdStr

                InMobiSdk.init(context, accountIdStr, null, object : SdkInitializationListener {
                    override fun onInitializationComplete(error: Error?) {
                        if (error != null) {
                            LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), dc.`ʎɎǒˏ`(786292831) + error.message)
                        } else {
                            LogUtil.e(dc.`_̓ȏƒǑ`(1861167593), dc.`ʎɎǒˏ`(786293519))
                            // This is the only place the flag turns true, so an init error leaves
                            // isSdkInitialized false.
                            mIsSdkInitialized = true
                        }

                        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    }
                })

                // These run as soon as init is requested, without waiting for its callback.
                AdNetworkSetting.setInMobi(mIsTestMode)
                mSdkVersion = InMobiSdk.getVersion()
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion)
            } else {
                val errorMsg = getLogPrefix() + dc.`Ɏ̑ˎƓ`(-412499301)
                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errorMsg)
                notifyInitFail(errorMsg)
            }
        }
    }

    override fun isPrepared(): Boolean {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + loaded)
        return loaded
    }

    override fun play() {
        if (banner != null) {
            // The playing check keeps a repeated play from creating a second viewable checker.
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun destroy() {
        // The base class is torn down first, then the InMobi banner is destroyed and dropped.
        super.destroy()

        banner?.destroy()
        banner = null
        // Clearing the listener makes the next getAdEventListener call build a fresh one.
        adEventListener = null
    }

    override fun isSdkInitialized(): Boolean {
        // Both the callback's success and InMobi's own initialized state must hold.
        return mIsSdkInitialized && InMobiSdk.isSDKInitialized()
    }

    override fun getAdNetworkKey(): String {
        return networkKey
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    override fun getAdNetworkName(): String {
        return "InMobi"
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    // Created once and reused until destroy() clears it
    private var adEventListener: BannerAdEventListener? = null
    /**
     * Builds the listener lazily, so every banner made between destroys shares the same instance.
     */
    private fun getAdEventListener(): BannerAdEventListener {
        if (adEventListener == null) {
            adEventListener = object : BannerAdEventListener() {
                override fun onAdClicked(inMobiBanner: InMobiBanner, map: MutableMap<Any, Any>?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860882233))
                    // The extra-data map may be null, in which case the click is still reported
                    // with nothing logged.
                    if (map != null) {
                        for (key in map.keys) {
                            val value = map[key]
                            val logMessage = dc.`_̓ȏƒǑ`(1861075305) + value + " " + key
                            LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), logMessage)
                        }
                    }
                    notifyClick()
                }

                override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, info: AdMetaInfo) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_͎ɍɒ_`(-2049239331))
                }

                override fun onAdImpression(inMobiBanner: InMobiBanner) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʎɎǒˏ`(786090463))
                }

                override fun onAdLoadFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1367878444))
                    // InMobi's status message is passed on inside the AdNetworkError.
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), message = status.message))
                }

                override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, info: AdMetaInfo) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399713574))
                    val adInfo: AdfurikunNativeAdInfo
                    // The info type follows the worker's format, and both carry the placement id
                    // as text, for example 12345 becomes "12345".
                    if (isBanner()) {
                        adInfo = AdfurikunBannerAdInfo(this@BannerWorker_InMobi, getAdNetworkKey(), placementId.toString())
                    } else {
                        adInfo = AdfurikunRectangleAdInfo(this@BannerWorker_InMobi, getAdNetworkKey(), placementId.toString())
                    }

                    // The creative id from the load metadata is recorded before success is
                    // reported.
                    setCreativeId(info.creativeID)
                    adInfo.mediaTypeStatus = "Image"
                    notifyLoadSuccess(adInfo)

                    // Because loaded is set after notifyLoadSuccess returns, isPrepared still
                    // reports false if it is called during that notification.
                    loaded = true
                }

                override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʎɎǒˏ`(786100927))
                }

                override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860890969))
                }

                override fun onAdFetchFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860891521))
                }

                override fun onRequestPayloadCreated(payload: ByteArray?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399709902))
                }

                override fun onRequestPayloadCreationFailed(error: InMobiAdRequestStatus) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860893585))
                }

                // Rewards are only logged here, and no notification is sent.
                override fun onRewardsUnlocked(inMobiBanner: InMobiBanner, rewards: Map<Any, Any>) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "Ad rewards unlocked!")
                    for (key in rewards.keys) {
                        val value = rewards[key]
                        val logMessage = dc.`Əˑɓ_`(516029320) + value + " " + key
                        LogUtil.v(dc.`_̓ȏƒǑ`(1861167593), logMessage)
                    }
                }

                override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1367877324))
                }
            }
        }
        // The null check above guarantees a value here, so the assertion cannot throw.
        return adEventListener!!
    }

    override fun loadAd() {
        val context = AdfurikunSdk.getAppContext()
        if (context != null) {
            // The base loadAd runs before the banner is built.
            super.loadAd()

            // Each call builds a new banner wired to the shared listener, which is not loaded
            // until its own onAdLoadSucceeded.
            loaded = false
            banner = InMobiBanner(context, placementId).apply {
                setListener(getAdEventListener())
            }

            // Rectangles get 300x250, and every other format gets 320x50.
            if (isRectangle()) {
                banner?.setBannerSize(300, 250)
            } else {
                banner?.setBannerSize(320, 50)
            }

            banner?.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            // The outcome arrives through the listener's onAdLoadSucceeded or onAdLoadFailed.
            banner?.load()
        }
    }
}
