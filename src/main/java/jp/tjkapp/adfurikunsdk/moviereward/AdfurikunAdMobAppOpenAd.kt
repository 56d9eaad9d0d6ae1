/*
 * Connects the Adfurikun app-open ad to the Google Mobile Ads mediation contract, acting as both
 * the `Adapter` and the `MediationAppOpenAd` it hands back. `loadAppOpenAd` stores the load
 * callback, reads the app id, builds one `AdfurikunAppOpenAd` with a cached listener and starts a
 * timed load. When the listener gets `onPrepareSuccess`, it passes this adapter to
 * `loadCallback.onSuccess` and keeps the returned `MediationAppOpenAdCallback`. Later open, close
 * and show-failure events go through that callback, so events before a successful load are
 * dropped. `showAd` plays the loaded ad, but only into an `Activity`.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.xshield.dc

class AdfurikunAdMobAppOpenAd : Adapter(), MediationAppOpenAd {
    private var appId: String? = null
    private var appOpenAd: AdfurikunAppOpenAd? = null
    private var adCallback: MediationAppOpenAdCallback? = null
    private var loadCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>? = null
    private var mediationAppOpenAd: MediationAppOpenAd? = null

    private var appOpenAdListener: AdfurikunAppOpenAdListener? = null

    /**
     * The listener is created on first use and cached. Every call returns the same instance, which
     * reads the adapter's current callback fields when an event fires.
     */
    private fun getAppOpenAdListener(): AdfurikunAppOpenAdListener {
        if (appOpenAdListener == null) {
            appOpenAdListener = object : AdfurikunAppOpenAdListener {
                override fun onAdClose(data: AppOpenAdData) {
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        "${dc.`ʎɎǒˏ`(786372487)}${data.adfurikunAppId}"
                    )

                    adCallback?.onAdClosed()
                }

                override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        "${dc.`Əˑɓ_`(516105528)}${data.adfurikunAppId}"
                    )

                    // Show failures always use code 0, and the Adfurikun error object is not
                    // passed on.
                    val adError = AdError(0, dc.`ʒʔ̔Ɠ`(-1397991406), "")
                    adCallback?.onAdFailedToShow(adError)
                }

                override fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?) {
                    LogUtil.d("adfurikun", "${dc.`Əˑɓ_`(516105880)}$appId${dc.`Ɏ̑ˎƓ`(-412941533)}${error?.errorCode}")

                    // Load failures from the SDK use code 3, unlike code 1 for a missing app id in
                    // `loadAppOpenAd`.
                    val adError = AdError(3, dc.`ǌƑˎˌ`(-161691170), "")
                    loadCallback?.onFailure(adError)
                }

                override fun onPrepareSuccess(appId: String?) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${dc.`_̓ȏƒǑ`(1861177449)}$appId")

                    // `mediationAppOpenAd` is set only after the app id check passes in
                    // `loadAppOpenAd`. The callback returned by `onSuccess` becomes `adCallback`
                    // for the open and close events that follow.
                    mediationAppOpenAd?.let { ad ->
                        adCallback = loadCallback?.onSuccess(ad)
                    }
                }

                override fun onStartPlaying(data: AppOpenAdData) {
                    LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${dc.`ʏ͔ǌɑ`(-1368230172)}${data.adfurikunAppId}")

                    adCallback?.onAdOpened()
                }
            }
        }
        return appOpenAdListener!!
    }

    override fun getSDKVersionInfo(): VersionInfo {
        val versionString = dc.`ǌƑˎˌ`(-161690074)
        val splits = versionString.split(dc.`_̓ȏƒǑ`(1858314521).toRegex()).toTypedArray()
        val major = splits[0].toInt()
        val minor = splits[1].toInt()
        // third and fourth version parts are packed into one number
        val bugFix = splits[2].toInt() * 100 + splits[3].toInt()
        return VersionInfo(major, minor, bugFix)
    }

    /**
     * Reports exactly the same parsed version as `getSDKVersionInfo`.
     */
    override fun getVersionInfo(): VersionInfo {
        val versionString = dc.`ǌƑˎˌ`(-161690074)
        val splits = versionString.split(dc.`_̓ȏƒǑ`(1858314521).toRegex()).toTypedArray()
        val major = splits[0].toInt()
        val minor = splits[1].toInt()
        val bugFix = splits[2].toInt() * 100 + splits[3].toInt()
        return VersionInfo(major, minor, bugFix)
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`ʏ͔ǌɑ`(-1368229300))

        // A non-Activity context becomes null here, and success is reported right away without
        // waiting for any result.
        AdfurikunSdk.initLocal(context as? Activity)
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun loadAppOpenAd(
        mediationAppOpenAdConfiguration: MediationAppOpenAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${dc.`ǌƑˎˌ`(-161692890)}")

        // Mediation extras and the test flag are applied before the ad is created or loaded.
        AdfurikunAdMobOptions.settingAdfurikunAdMobOptions(
            mediationAppOpenAdConfiguration.mediationExtras,
            mediationAppOpenAdConfiguration.isTestRequest
        )
        // The callback is stored before the app id check so that the failure below can be reported
        // through it.
        loadCallback = mediationAdLoadCallback

        appId = mediationAppOpenAdConfiguration.serverParameters.getString(dc.`_͎ɍɒ_`(-2049001107))
        // A missing or blank app id fails the load with code 1, and no ad object is created.
        if (appId.isNullOrBlank()) {
            val adError = AdError(1, dc.`_̓ȏƒǑ`(1861181337), "")
            loadCallback?.onFailure(adError)
            return
        }

        mediationAppOpenAd = this

        // The ad is built only on the first load. Later loads reuse it, with the first app id and
        // activity.
        if (appOpenAd == null) {
            val activity: Activity? = mediationAppOpenAdConfiguration.context as? Activity
            appOpenAd = AdfurikunAppOpenAd(appId, activity)
            appOpenAd?.setAdfurikunAppOpenAdListener(getAppOpenAdListener())
        }

        val loadTimeout = AdfurikunAdMobOptions.convertLoadTimeout(mediationAppOpenAdConfiguration.mediationExtras)
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), "${dc.`_̓ȏƒǑ`(1861180593)}$loadTimeout")

        // The timeout is given in seconds. For example, 2.5 becomes 2500 ms, and 0 or a negative
        // value falls back to 3000 ms.
        val loadTimeoutMillis = if (loadTimeout > 0F) {
            ((loadTimeout * 1000).toLong())
        } else {
            3000L
        }

        appOpenAd?.load(loadTimeoutMillis)
    }

    /**
     * If the context is not an `Activity` or no ad exists, nothing plays and no failure is
     * reported.
     */
    override fun showAd(context: Context) {
        LogUtil.d(dc.`_̓ȏƒǑ`(1861167593), dc.`_͎ɍɒ_`(-2049000683))

        (context as? Activity)?.let { activity ->
            appOpenAd?.let {
                it.play(activity)
            }
        }
    }
}
