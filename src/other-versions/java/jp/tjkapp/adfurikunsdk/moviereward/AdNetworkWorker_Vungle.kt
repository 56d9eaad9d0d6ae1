/*
 * Runs Vungle ads as one network worker inside Adfurikun mediation. `initWorker` reads the
 * application id and placement from the options bundle `l()` and marks the network as
 * INITIALIZING. It then starts the Vungle SDK unless it is already running, and resets the state
 * to NOTHING on either outcome. `t()` builds an `InterstitialAd` when `o()` is true, otherwise a
 * `RewardedAd`, attaches a fresh listener and loads it. The listener forwards load, play, reward
 * and close events to the base worker, but only for ads whose placement id equals `placementId`.
 * `isPrepared` and `play` rely on the current ad's `canPlayAd`.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.xshield.dc

open class AdNetworkWorker_Vungle(
    private val adNetworkKey: String
) : AdNetworkWorker() {

    /**
     * Set in `initWorker` from the options bundle. When it is null or blank, every listener event
     * below is ignored.
     */
    private var placementId: String? = null
    /**
     * Replaced with a new ad object on each call to `t()`.
     */
    private var fullscreenAd: BaseFullscreenAd? = null

    /**
     * Each call builds a new listener, so every ad created in `t()` gets its own.
     */
    private fun createAdListener(): RewardedAdListener {
        return object : RewardedAdListener {
            override fun onAdClicked(ad: BaseAd) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ǌƑˎˌ`(-161876354)}"
                )
            }

            /**
             * On the interstitial path (`o()` true) the end of the ad also counts as finishing. On
             * the rewarded path, finishing comes from `onAdRewarded`.
             */
            override fun onAdEnd(ad: BaseAd) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`_̓ȏƒǑ`(1860857409)}"
                )

                placementId?.let {
                    if (it.isNotBlank() && it == ad.placementId) {
                        if (o()) {
                            notifyFinishPlaying()
                        }
                        notifyAdClose()
                        w()
                    }
                }
            }

            /**
             * The same code and message are reported through two different `a` overloads, the
             * second with a trailing `true`.
             */
            override fun onAdFailedToLoad(ad: BaseAd, adError: VungleError) {
                LogUtil.e(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`Ɏ̑ˎƓ`(-412179077)}${ad.placementId}"
                )
                LogUtil.e(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "$adError"
                )

                placementId?.let {
                    if (it.isNotBlank() && it == ad.placementId) {
                        a(AdNetworkError(
                            getAdNetworkKey(),
                            adError.code,
                            adError.localizedMessage
                        ))
                        a(
                            getAdNetworkKey(),
                            adError.code,
                            adError.localizedMessage,
                            true
                        )
                    }
                }
            }

            /**
             * A null message becomes an empty string, and the failure is always typed as
             * INTERNAL_ERROR.
             */
            override fun onAdFailedToPlay(ad: BaseAd, adError: VungleError) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ʎɎǒˏ`(786083767)}${adError.localizedMessage}"
                )

                placementId?.let {
                    if (it.isNotBlank() && it == ad.placementId) {
                        notifyFailedPlaying(
                            adError.code,
                            adError.localizedMessage ?: "",
                            errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                        )
                    }
                }
            }

            override fun onAdImpression(ad: BaseAd) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ʏ͔ǌɑ`(-1367886092)}"
                )
            }

            override fun onAdLeftApplication(ad: BaseAd) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`Əˑɓ_`(516332776)}"
                )
            }

            /**
             * Only a matching placement reports prepare success, but the creative id is passed to
             * `d` for any loaded ad.
             */
            override fun onAdLoaded(ad: BaseAd) {
                val placementText = "${dc.`ʎɎǒˏ`(786082743)}${ad.placementId}"
                val creativeText = "${dc.`Əˑɓ_`(516333264)}${ad.creativeId}"
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ʎɎǒˏ`(786082559)}$placementText${dc.`_͎ɍɒ_`(-2047765155)}$creativeText"
                )

                placementId?.let {
                    if (it.isNotBlank() && it == ad.placementId) {
                        notifyPrepareSuccess()
                    }
                }

                d(ad.creativeId)
            }

            /**
             * For rewarded ads, finishing is signalled when the reward arrives rather than at
             * `onAdEnd`.
             */
            override fun onAdRewarded(ad: BaseAd) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ǌƑˎˌ`(-161939026)}"
                )

                placementId?.let {
                    if (it.isNotBlank() && it == ad.placementId) {
                        notifyFinishPlaying()
                    }
                }
            }

            override fun onAdStart(ad: BaseAd) {
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ʏ͔ǌɑ`(-1367885588)}"
                )

                placementId?.let {
                    if (it.isNotBlank() && it == ad.placementId) {
                        x()
                    }
                }
            }
        }
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    /**
     * When there is no app context, the method does nothing: no state is saved and no error is
     * reported.
     */
    override fun initWorker() {
        LogUtil.d(
            dc.`_̓ȏƒǑ`(1861167593),
            "${d()}${dc.`ǌƑˎˌ`(-161938554)}"
        )

        val context: Context? = AdfurikunSdk.getAppContext()

        if (context != null) {
            // A missing `application_id` falls through to the `run` block, which logs the problem
            // and passes it to `f`.
            l()?.getString("application_id")?.let { appId ->
                placementId = l()?.getString(dc.`ʏ͔ǌɑ`(-1367885460))
                // A blank placement stops setup before any state is saved or the SDK is touched.
                if (placementId.isNullOrBlank()) {
                    val errMsg = "${d()}${dc.`Əˑɓ_`(516317664)}"
                    LogUtil.d(
                        dc.`_̓ȏƒǑ`(1861167593),
                        errMsg
                    )
                    f(errMsg)
                    return
                }

                // INITIALIZING is saved before init starts, and both init callbacks set it back to
                // NOTHING.
                FileUtil.saveAdnwState(
                    g(),
                    getAdNetworkKey(),
                    FileUtil.AdnwState.INITIALIZING
                )

                AdNetworkSetting.setVungle()

                // If the SDK is already initialized, init is skipped and the worker is marked
                // ready right away.
                if (!(VungleAds.isInitialized())) {
                    VungleAds.init(
                        context,
                        appId,
                        object : InitializationListener {
                            // On error, `mIsSdkInitialized` stays unchanged, so `s()` keeps
                            // returning false.
                            override fun onError(vungleError: VungleError) {
                                FileUtil.saveAdnwState(
                                    g(),
                                    getAdNetworkKey(),
                                    FileUtil.AdnwState.NOTHING
                                )

                                LogUtil.e(
                                    dc.`_̓ȏƒǑ`(1861167593),
                                    "${d()}${dc.`_͎ɍɒ_`(-2049209867)}${vungleError.localizedMessage}"
                                )
                            }

                            override fun onSuccess() {
                                mIsSdkInitialized = true

                                FileUtil.saveAdnwState(
                                    g(),
                                    getAdNetworkKey(),
                                    FileUtil.AdnwState.NOTHING
                                )

                                LogUtil.d(
                                    dc.`_̓ȏƒǑ`(1861167593),
                                    "${d()}${dc.`ʎɎǒˏ`(786059455)}"
                                )
                            }
                        }
                    )
                } else {
                    FileUtil.saveAdnwState(
                        g(),
                        getAdNetworkKey(),
                        FileUtil.AdnwState.NOTHING
                    )

                    mIsSdkInitialized = true
                }

                // The version is read right away and does not wait for the async init to finish.
                mSdkVersion = VungleAds.getSdkVersion()

                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    "${d()}${dc.`ʏ͔ǌɑ`(-1368369468)}${mSdkVersion}"
                )
            } ?: run {
                val errMsg = "${d()}${dc.`Ɏ̑ˎƓ`(-412177981)}"
                LogUtil.d(
                    dc.`_̓ȏƒǑ`(1861167593),
                    errMsg
                )
                f(errMsg)
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    /**
     * All three checks must pass. With no ad object, `canPlayAd` is not true, so the result is
     * false.
     */
    override fun isPrepared(): Boolean {
        val prepared = placementId != null && VungleAds.isInitialized() && fullscreenAd?.canPlayAd() == true

        LogUtil.d(
            dc.`_̓ȏƒǑ`(1861167593),
            "${d()}${dc.`ʒʔ̔Ɠ`(-1399474686)}$prepared"
        )

        return prepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Play goes ahead only when a placement exists and the ad reports it can play.
     */
    override fun play() {
        super.play()

        placementId?.let {
            mIsPlaying = true
            if (fullscreenAd?.canPlayAd() == true) {
                fullscreenAd?.play()
            }
        }
    }

    /**
     * Needs both the worker's own flag and the SDK's state, so an SDK started elsewhere is not
     * enough until `initWorker` sets the flag.
     */
    override fun s(): Boolean {
        return mIsSdkInitialized && VungleAds.isInitialized()
    }

    /**
     * With no app context, no ad is created or loaded. A null placement is passed to the ad as an
     * empty string.
     */
    override fun t() {
        super.t()

        AdfurikunSdk.getAppContext()?.let { context ->
            fullscreenAd = if (o()) {
                InterstitialAd(context, placementId ?: "").apply {
                    adListener = createAdListener()
                }
            } else {
                RewardedAd(context, placementId ?: "").apply {
                    adListener = createAdListener()
                }
            }

            fullscreenAd?.load()
        }
    }
}
