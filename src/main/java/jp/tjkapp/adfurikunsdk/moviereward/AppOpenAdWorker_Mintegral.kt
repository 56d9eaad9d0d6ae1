/*
 * Shows a Mintegral splash ad as an app-open ad through the SDK's worker lifecycle. initWorker
 * checks four option values, starts the Mintegral SDK with an asynchronous status listener, and
 * builds an MBSplashHandler with a load listener and an optional logo view. loadAd preloads
 * through that handler, and isPrepared asks the handler whether it is ready, so the handler is the
 * shared state behind loading, readiness and destroy. play does not show the ad itself. It stores
 * this worker in AdfurikunAppOpenAdActivity.sAdWorker and starts that activity, and onAdClose
 * reports the end of playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import com.mbridge.msdk.system.MBridgeSDKImpl
import com.xshield.dc
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal class AppOpenAdWorker_Mintegral(override val adNetworkKey: String) : AppOpenAdWorker() {

    override val adNetworkName: String
        get() = "Mintegral"

    override val isProvideTestMode: Boolean
        get() = false

    override fun isPrepared(): Boolean {
            // A missing handler reads as not prepared. That is the case when initialisation
            // stopped early or after destroy.
            val isPrepared = (splashHandler?.isReady == true)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʒʔ̔Ɠ`(-1399474686) + isPrepared)

            return isPrepared
        }

    /**
     * Internal, so other code in the module can read or replace the handler that loadAd,
     * isPrepared and destroy use.
     */
    internal var splashHandler: MBSplashHandler? = null

    private var loadListener: MBSplashLoadListener? = null

    private fun getLoadListener(): MBSplashLoadListener? {
        if (loadListener == null) {
            loadListener = object : MBSplashLoadListener {
                // Success stores nothing here. Readiness is read from the handler itself through
                // isPrepared.
                override fun onLoadSuccessed(ids: MBridgeIds?, type: Int) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860876921))

                    notifyLoadSuccess()
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        getLogPrefix() + dc.`ʏ͔ǌɑ`(-1367893828) + code + dc.`_͎ɍɒ_`(-2048891083) + message
                    )

                    notifyLoadError(code, message)
                }

                override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516337824))
                }
            }
        }
        return loadListener
    }

    override fun destroy() {
        super.destroy()

        // The handler gets onDestroy before the reference is dropped, and the listener is cleared
        // so the next init builds a new one.
        splashHandler?.onDestroy()
        splashHandler = null
        loadListener = null
    }

    override fun initWorker() {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.ʎɎǒˏ(786240175))
        // Without an app context, nothing is recorded and mIsSdkInitialized stays false.
        val context = AdfurikunSdk.getAppContext() ?: return

        val bundle = getOptions()
        val appKey = (bundle?.getString("app_key") ?: "")
        val appId = bundle?.getString("app_id") ?: ""
        // A blank app key or app id stops initialisation before any handler exists, so loadAd
        // returns early and isPrepared stays false.
        if (appKey.isBlank() || appId.isBlank()) {
            val errMsg = getLogPrefix() + dc.ʎɎǒˏ(786065447)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errMsg)
            AdfurikunEventTracker.sendSevereError(null, errMsg, mGetInfo)
            return
        }

        val placementId = (bundle?.getString("placement_id") ?: "")
        val unitId = bundle?.getString(dc.ǌƑˎˌ(-161887698)) ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val errMsg = getLogPrefix() + dc.ǌƑˎˌ(-161887330)
            LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), errMsg)
            AdfurikunEventTracker.sendSevereError(null, errMsg, mGetInfo)
            return
        }

        // Both init callbacks set the state back to NOTHING, so INITIALIZING lasts only while the
        // SDK start is pending.
        FileUtil.saveAdnwState(this@AppOpenAdWorker_Mintegral.appId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        val mbridgeSDK: MBridgeSDKImpl = MBridgeSDKFactory.getMBridgeSDK()
        val configurationMap = mbridgeSDK.getMBConfigurationMap(appId, appKey)
        // With no configuration map, SDK init and handler creation are skipped, yet the version
        // below is still recorded.
        if (configurationMap != null) {
            AdNetworkSetting.setMintegral(context, mbridgeSDK)

            mbridgeSDK.init(
                configurationMap,
                context,
                object : SDKInitStatusListener {
                    override fun onInitSuccess() {
                        // The ready flag is set only on success, so after onInitFail isSdkReady
                        // keeps returning false.
                        mIsSdkInitialized = true

                        FileUtil.saveAdnwState(this@AppOpenAdWorker_Mintegral.appId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`_̓ȏƒǑ`(1860850025))
                    }

                    override fun onInitFail(message: String?) {
                        FileUtil.saveAdnwState(this@AppOpenAdWorker_Mintegral.appId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.Əˑɓ_(516302552) + message)
                    }
                }
            )

            // The handler is built right after init is requested, without waiting for the init
            // result.
            splashHandler = MBSplashHandler(placementId, unitId)
            splashHandler?.setOrientation(1)
            splashHandler?.setSplashLoadListener(getLoadListener())

            try {
                val logoIconId = mAppLogoIcon
                // A logo is added only when mAppLogoIcon is set. A drawable with a real size, such
                // as 120 by 60, is passed at that size, while one reporting zero or negative size
                // gets the 48dp square below.
                if (logoIconId != null) {
                    val drawable = ContextCompat.getDrawable(context, logoIconId)

                    val width = drawable?.intrinsicWidth ?: 0
                    val height = drawable?.intrinsicHeight ?: 0
                    if (width > 0 && height > 0) {
                        val logoView = ImageView(context)
                        logoView.setImageResource(logoIconId)
                        splashHandler?.setLogoView(logoView, width, height)
                    } else {
                        // Fall back to a 48dp square logo when the drawable has no usable size
                        val squareSize = Util.convertDpToPx(context, 48)
                        val logoView = ImageView(context)
                        logoView.setImageResource(logoIconId)
                        splashHandler?.setLogoView(logoView, squareSize, squareSize)
                    }
                }
            } catch (e: Exception) {
            }
        }

        mSdkVersion = "MAL_17.0.61"
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), getLogPrefix() + dc.`ʏ͔ǌɑ`(-1368369468) + mSdkVersion)
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isSdkReady(): Boolean {
        return mIsSdkInitialized
    }

    override fun loadAd() {
        // Without a handler it returns before super.loadAd, so no load is recorded.
        val handler = splashHandler ?: return

        super.loadAd()

        handler.preLoad()
    }

    override fun play() {
        super.play()

        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        // The flags are set only once an activity is available. Otherwise the method returns after
        // super.play.
        mIsFailedPlaying = false
        mIsPlaying = true

        // The worker must be stored before startActivity so the new activity can reach it.
        AdfurikunAppOpenAdActivity.sAdWorker = this
        val intent = Intent(activity, AdfurikunAppOpenAdActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Called when the displayed ad closes. Finish-playing is reported only when playback did not
     * fail, and close is always reported.
     */
    fun onAdClose() {
        if (!mIsFailedPlaying) {
            notifyFinishPlaying()
        }

        notifyAdClose()
    }
}
