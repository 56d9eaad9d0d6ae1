/*
 * Adapts the Mintegral banner view to the BannerWorker lifecycle. initWorker checks app_key,
 * app_id, placement_id and a unit id, starts SDK init, and creates the MBBannerView at once, sized
 * by isRectangle and wired to a lazily built listener. loadBanner then calls load on that view,
 * and the listener's onLoadSuccessed stores adInfo, which with bannerView makes isPrepared true.
 * destroy releases the view and clears all three fields, so loadBanner after destroy, or before a
 * successful initWorker, only logs.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import com.xshield.dc

open class BannerWorker_Mintegral(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Created in initWorker and released in destroy; null means init never reached view creation
     * or the worker was destroyed.
     */
    private var bannerView: MBBannerView? = null
    /**
     * Set on load success and read by isPrepared; a later load failure does not clear it.
     */
    private var adInfo: AdfurikunNativeAdInfo? = null
    /**
     * Cached so each worker reuses one listener until destroy clears it.
     */
    private var adListener: BannerAdListener? = null

    /**
     * Builds the listener on the first call and returns the same one afterwards; after destroy the
     * next call builds a fresh one.
     */
    private fun getAdListener(): BannerAdListener? {
        if (adListener == null) {
            adListener = object: BannerAdListener {

                override fun closeFullScreen(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`ǌƑˎˌ`(-161910458) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                }

                override fun onClick(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`_͎ɍɒ_`(-2049241379) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                    notifyClick()
                }

                override fun onCloseBanner(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`ǌƑˎˌ`(-161909658) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)

                }

                override fun onLeaveApp(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`ʒʔ̔Ɠ`(-1399715390) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                }

                // The failure is reported with code 0 to sendLoadFail but a null code to
                // AdNetworkError; the message itself may be null.
                override fun onLoadFailed(mBridgeIds: MBridgeIds?, message: String?) {
                    val logMessage = logHeader + dc.`_̓ȏƒǑ`(1860890113) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId + dc.`_͎ɍɒ_`(-2048891083) + message
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logMessage)

                    sendLoadFail(getAdNetworkKey(), 0, message)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, message))
                }

                override fun onLoadSuccessed(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`_̓ȏƒǑ`(1860898953) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)

                    // Without ids no ad info is built, so isPrepared stays false even though
                    // success was logged.
                    if (mBridgeIds != null) {

                        val ad = if (isRectangle) {
                            // The placement id serves as the ad info's identifier in both
                            // branches.
                            AdfurikunRectangleAdInfo(this@BannerWorker_Mintegral, getAdNetworkKey(), mBridgeIds.placementId)
                        } else {
                            AdfurikunBannerAdInfo(this@BannerWorker_Mintegral, getAdNetworkKey(), mBridgeIds.placementId)
                        }

                        notifyLoadSuccess(ad)

                        adInfo = ad
                    }
                }

                override fun onLogImpression(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`ʏ͔ǌɑ`(-1367986052) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                }

                override fun showFullScreen(mBridgeIds: MBridgeIds?) {
                    val message = logHeader + dc.`_̓ȏƒǑ`(1860900329) + mBridgeIds?.placementId + dc.`_͎ɍɒ_`(-2049190619) + mBridgeIds?.unitId
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                }
            }
        }
        return adListener
    }

    override fun destroy() {
        super.destroy()

        // The view is released before the reference is dropped; on a second destroy the safe call
        // skips release.
        bannerView?.release()
        bannerView = null

        adInfo = null

        adListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun initWorker() {

        val tag = dc.`_̓ȏƒǑ`(1861167593)
        var message: String

        message = logHeader + dc.`ʎɎǒˏ`(786240175)
        LogUtil.d(tag, message)

        val context = AdfurikunSdk.appContext
        if (context != null) {

            // Missing parameters become empty strings, so the blank check covers both the absent
            // and the empty case.
            val appKey = parameters?.getString("app_key") ?: ""
            val appId = parameters?.getString("app_id") ?: ""
            if (appKey.isNotBlank() && appId.isNotBlank()) {

                val placementId = parameters?.getString("placement_id") ?: ""
                val unitId = parameters?.getString(dc.`ǌƑˎˌ`(-161887698)) ?: ""
                if (placementId.isNotBlank() && unitId.isNotBlank()) {

                    FileUtil.saveAdnwState(this.appId, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    val map = sdk.getMBConfigurationMap(appId, appKey)
                    // A null map skips SDK init, but the banner view below is still created.
                    if (map != null) {
                        AdNetworkSetting.setMintegral(context, sdk)
                        sdk.init(map, context, object : SDKInitStatusListener {

                            override fun onInitFail(message: String?) {
                                FileUtil.saveAdnwState(this@BannerWorker_Mintegral.appId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                val logMessage = logHeader + dc.`Əˑɓ_`(516302552) + message
                                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), logMessage)

                            }
                            override fun onInitSuccess() {
                                mIsSdkInitialized = true
                                FileUtil.saveAdnwState(this@BannerWorker_Mintegral.appId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                val message = logHeader + dc.`_̓ȏƒǑ`(1860850025)
                                LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
                            }
                        })
                    }

                    val banner = MBBannerView(context)
                    // The size type switches on isRectangle; the on-screen dimensions are set
                    // separately through the layout params below.
                    val size = BannerSize(if (isRectangle) 2 else 4, 0, 0)
                    banner.init(size, placementId, unitId)
                    banner.setBannerAdListener(getAdListener())
                    // The view is laid out at 300 by 250 dp for a rectangle or 320 by 50 dp for a
                    // banner, converted to pixels for this context.
                    banner.setLayoutParams(ViewGroup.LayoutParams(
                        Util.convertDpToPx(context, if (isRectangle) 300 else 320),
                        Util.convertDpToPx(context, if (isRectangle) 250 else 50)))
                    bannerView = banner

                    // A fixed string, not queried from the SDK as the IronSource worker does.
                    mSdkVersion = dc.`_͎ɍɒ_`(-2049198211)
                    message = logHeader + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion
                    LogUtil.d(tag, message)

                } else {
                    message = logHeader + dc.`ǌƑˎˌ`(-161887330)
                    LogUtil.d(tag, message)
                    // Init failure is reported here with a debug-level log, while the IronSource
                    // worker logs its missing-key case as an error.
                    notifyInitFail(message)

                }

            } else {
                message = logHeader + dc.`ʎɎǒˏ`(786065447)
                LogUtil.d(tag, message)
                notifyInitFail(message)

            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isPrepared(): Boolean {
        // Both the view and a stored load result are required.
        val result = (bannerView != null) && (adInfo != null)
        val message = logHeader + dc.`ʒʔ̔Ɠ`(-1399474686) + result
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), message)
        return result
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        // Unlike isPrepared, only the view is checked, not adInfo, so play can proceed before any
        // load succeeded.
        if (bannerView != null) {
            if (!outputPlayFailure()) {
                notifyWillShow(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override val isSdkInitialized: Boolean
        get() = mIsSdkInitialized

    override fun loadBanner() {
        // Copied to a local so the null check stays valid for the calls below.
        val bannerView = bannerView
        if (bannerView != null) {
            super.loadBanner()
            // Asynchronous; success or failure arrives through the listener attached in
            // initWorker.
            bannerView.load()
        } else {
            val tag = dc.`_̓ȏƒǑ`(1861167593)
            val message = logHeader + dc.`ʒʔ̔Ɠ`(-1399590326)
            LogUtil.d(tag, message)
        }
    }

}
