/*
 * Keeps the option keys that ad-network parameters are read under. It checks that a network's
 * option bundle holds the values that network needs, and it pushes shared privacy and test-mode
 * settings into each network's SDK. The setters read child-directed, families-policy and
 * per-network consent values from AdfurikunMovieOptions, so those options must be set before a
 * setter runs. A null option usually means the matching SDK call is skipped. All setters except
 * setUnityAds catch Exception and discard it, so a failing SDK call there does not reach the
 * caller.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.amoad.AMoAdLogger
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.five_corp.ad.FiveAdConfig
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.inmobi.sdk.InMobiSdk
import com.mbridge.msdk.system.a
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ironsourceads.IronSourceAds
import com.vungle.ads.VunglePrivacySettings
import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork

import org.json.JSONException
import org.json.JSONObject

object AdNetworkSetting {

    /**
     * Keys for the per-network option Bundle. The set of keys each network needs is decided in
     * isCheckParams, not here.
     */
    const val KEY_TAG = "tag"

    const val KEY_SID = "sid"

    const val KEY_MEDIA_ID = "media_id"

    const val KEY_SPOT_ID = "spot_id"

    const val KEY_ZONE_ID = "zone_id"

    const val KEY_UNIT_ID = "unit_id"

    const val KEY_APPID = "appid"

    const val KEY_AD_SPOT_ID = "adspot_id"

    const val KEY_AD_SLOT_ID = "ad_slot_id"

    const val KEY_AD_UNIT_ID = "ad_unit_id"

    const val KEY_APP_ID = "app_id"

    const val KEY_APP_KEY = "app_key"

    const val KEY_APPLICATION_ID = "application_id"

    const val KEY_PLACEMENT_ID = "placement_id"

    const val KEY_PLACEMENT_REFERENCE_ID = "placement_reference_id"

    const val KEY_INSTANCE_ID = "instance_id"

    const val KEY_GAME_ID = "game_id"

    const val KEY_SLOT_ID = "slot_id"

    const val KEY_FROM_ROOT = "from_root"

    const val KEY_FRAME_ID = "frame_id"

    const val KEY_BANNER_TYPE = "banner_type"

    const val KEY_PACKAGE_NAME = "package_name"

    const val KEY_ACCOUNT_ID = "account_id"

    const val KEY_API_KEY = "api_key"


    /**
     * Elvis binds tighter than &&, so this is (non-null and not blank) and not the literal text
     * "null". For example, null, "" and "  " give false, and "null" gives false from the second
     * test.
     */
    fun isAdNetworkParamsValid(text: String?) =
        text?.isNotBlank() ?: false && text != "null"

    /**
     * Returns true only when the bundle holds a valid value for every key the given network needs.
     * A null bundle, a network not listed, or any exception gives false.
     */
    fun isCheckParams(options: Bundle?, adNetwork: AdNetwork): Boolean {
        return if (options != null) {
            try {
                // These three keys are worked out at call time and shared: key1 is used by
                // IRONSOURCE and MINTEGRAL, key2 by FIVE, MINTEGRAL and FYBER, and key3 by
                // UNITY_ADS, MINTEGRAL, FYBER and INMOBI.
                val key1 = dc.`ǌƑˎˌ`(-161577298)
                val key2 = dc.`ʎɎǒˏ`(786584351)
                val key3 = dc.`_̓ȏƒǑ`(1859062009)
                // Required parameters are selected by the ad network
                when (adNetwork) {
                    AdNetwork.APPLOVIN -> {
                        isAdNetworkParamsValid(options.getString(KEY_ZONE_ID))
                    }
                    AdNetwork.UNITY_ADS -> {
                        isAdNetworkParamsValid(options.getString(KEY_GAME_ID)) &&
                                isAdNetworkParamsValid(options.getString(key3))
                    }
                    AdNetwork.MAIO -> {
                        isAdNetworkParamsValid(options.getString(KEY_MEDIA_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_SPOT_ID))
                    }
                    AdNetwork.VUNGLE -> {
                        isAdNetworkParamsValid(options.getString(KEY_APPLICATION_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_PLACEMENT_REFERENCE_ID))
                    }
                    AdNetwork.FIVE -> {
                        isAdNetworkParamsValid(options.getString(key2)) &&
                                isAdNetworkParamsValid(options.getString(KEY_SLOT_ID))
                    }
                    AdNetwork.AMOAD -> {
                        isAdNetworkParamsValid(options.getString(KEY_SID))
                    }
                    AdNetwork.PANGLE -> {
                        isAdNetworkParamsValid(options.getString(KEY_APPID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_AD_SLOT_ID))
                    }
                    AdNetwork.ADMOB -> {
                        isAdNetworkParamsValid(options.getString(KEY_AD_UNIT_ID))
                    }
                    AdNetwork.IRONSOURCE -> {
                        isAdNetworkParamsValid(options.getString(key1)) &&
                                isAdNetworkParamsValid(options.getString(KEY_INSTANCE_ID))
                    }
                    // MINTEGRAL is the strictest case: all three shared keys plus KEY_UNIT_ID must
                    // be valid.
                    AdNetwork.MINTEGRAL -> {
                        isAdNetworkParamsValid(options.getString(key1)) &&
                                isAdNetworkParamsValid(options.getString(key2)) &&
                                isAdNetworkParamsValid(options.getString(key3)) &&
                                isAdNetworkParamsValid(options.getString(KEY_UNIT_ID))
                    }
                    AdNetwork.FYBER -> {
                        isAdNetworkParamsValid(options.getString(key2)) &&
                                isAdNetworkParamsValid(options.getString(key3))
                    }
                    AdNetwork.INMOBI -> {
                        isAdNetworkParamsValid(options.getString(KEY_ACCOUNT_ID)) &&
                                isAdNetworkParamsValid(options.getString(key3))
                    }
                    else -> false
                }
            } catch (e: Exception) {
                // An exception while reading the bundle counts as a failed check, not an error.
                false
            }
        } else false
    }

    @JvmStatic
    fun setAdMob() {
        try {
            // Starts from the configuration already installed, so fields this method does not
            // touch keep their values when it is set again.
            val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
            AdfurikunMovieOptions.also {
                // First pass uses only the child-directed option: true or false maps to the
                // matching tag, and null maps to UNSPECIFIED.
                it.isChildDirected()?.let { isChildDirected ->
                    requestConfiguration.setTagForChildDirectedTreatment(
                        if (isChildDirected) {
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                        } else {
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                        }
                    )
                } ?: requestConfiguration.setTagForChildDirectedTreatment(
                    RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                )
                // A non-null families policy overrides the tag unless child-directed is already
                // true. For example, child-directed false with families policy true ends as
                // TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE with rating G.
                it.isGoogleFamiliesPolicy()?.let { googleFamiliesPolicy ->
                    if (it.isChildDirected() != true) {
                        requestConfiguration.setTagForChildDirectedTreatment(
                            if (googleFamiliesPolicy) {
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            } else {
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                            }
                        )
                    }
                    // The rating is G only when the families policy is true; otherwise it is set
                    // to an empty string.
                    requestConfiguration.setMaxAdContentRating(
                        if (googleFamiliesPolicy) RequestConfiguration.MAX_AD_CONTENT_RATING_G else ""
                    )
                } ?: run {
                    // With no families policy, a null child-directed option gets UNSPECIFIED
                    // again, and the rating is set to an empty string.
                    if (it.isChildDirected() == null) {
                        requestConfiguration.setTagForChildDirectedTreatment(
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                        )
                    }
                    requestConfiguration.setMaxAdContentRating("")
                }
            }
            // Nothing reaches the Mobile Ads SDK until this call installs the built configuration.
            MobileAds.setRequestConfiguration(requestConfiguration.build())
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setAmoAd(isTestMode: Boolean) {
        try {
            // AMoAd logging is turned on only in test mode.
            AMoAdLogger.getInstance().setEnabled(isTestMode)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setAppLovin(sdk: AppLovinSdk, isTestMode: Boolean) {
        try {
            // A null consent leaves the AppLovin consent setting untouched.
            val hasUserConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(
                AdNetwork.APPLOVIN
            )
            hasUserConsent?.let {
                AppLovinPrivacySettings.setHasUserConsent(it)
            }
            // Safe calls skip both debug settings if the SDK returns no settings object.
            sdk.settings?.isCreativeDebuggerEnabled = isTestMode
            sdk.settings?.setVerboseLogging(isTestMode)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setFive(config: FiveAdConfig, isTestMode: Boolean) {
        try {
            config.isTest = isTestMode
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setFyber() {
        try {
            AdfurikunMovieOptions.also {
                // COPPA
                if (it.isChildDirected() == true) InneractiveAdManager.currentAudienceAppliesToCoppa()
                // Audience is a child
                if (it.isGoogleFamiliesPolicy() == true) InneractiveAdManager.currentAudienceIsAChild()
                // GDPR CONSENT
                val hasUserConsent = it.hasUserConsentAdNetwork(AdNetwork.FYBER)
                // Unlike most setters, a null consent actively clears any stored GDPR data rather
                // than leaving it in place.
                hasUserConsent?.let {
                    InneractiveAdManager.setGdprConsent(it)
                } ?: run {
                    InneractiveAdManager.clearGdprConsentData()
                }
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setInMobi(isTestMode: Boolean) {
        try {
            AdfurikunMovieOptions.also {
                // Merges two options into one flag: child-directed true wins; otherwise a non-null
                // families policy replaces it. For example, false with policy true gives true, and
                // null with policy null sets nothing.
                var isAgeRestricted = it.isChildDirected()
                val googleFamiliesPolicy = it.isGoogleFamiliesPolicy()
                if (googleFamiliesPolicy != null && isAgeRestricted != true) {
                    isAgeRestricted = googleFamiliesPolicy
                }
                isAgeRestricted?.let { InMobiSdk.setIsAgeRestricted(it) }
                val hasUserConsent = it.hasUserConsentAdNetwork(AdNetwork.INMOBI)
                if (hasUserConsent != null) {
                    val consentObject = JSONObject()
                    try {
                        consentObject.put(
                            InMobiSdk.IM_GDPR_CONSENT_AVAILABLE,
                            hasUserConsent
                        )
                        // The consent is sent twice, once as a boolean flag and once under "gdpr"
                        // as "1" or "0".
                        consentObject.put("gdpr", if (hasUserConsent) "1" else "0")
                        InMobiSdk.updateGDPRConsent(consentObject)
                    } catch (e: JSONException) {
                        // A JSON failure is only printed; the log level below is still applied.
                        e.printStackTrace()
                    }
                }
                InMobiSdk.setLogLevel(
                    if (isTestMode) {
                        InMobiSdk.LogLevel.DEBUG
                    } else {
                        InMobiSdk.LogLevel.NONE
                    }
                )
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setIronSource() {
        try {
            AdfurikunMovieOptions.also { options ->
                val metaDataKey = dc.`_̓ȏƒǑ`(1859927161)
                // The same metadata key gets the child-directed value first and may be overwritten
                // by the families policy below.
                options.isChildDirected()?.let {
                    IronSourceAds.setMetaData(metaDataKey, it.toString())
                }
                // The families policy always sets the device-ID opt-out entry. It replaces the
                // child-directed entry only when child-directed is not true.
                options.isGoogleFamiliesPolicy()?.also {
                    IronSourceAds.setMetaData("is_deviceid_optout", it.toString())
                    if (options.isChildDirected() != true) {
                        IronSourceAds.setMetaData(metaDataKey, it.toString())
                    }
                }
                options.hasUserConsentAdNetwork(AdNetwork.IRONSOURCE)?.let {
                    IronSourceAds.setConsent(it)
                }
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setMintegral(context: Context, sdk: a) {
        try {
            AdfurikunMovieOptions.also {
                // The Mintegral calls here go through the sdk object the caller passes in,
                // together with the context.
                it.isChildDirected()?.let { isChild ->
                    sdk.setCoppaStatus(context, isChild)
                }
                // Consent is passed as an integer: 1 when granted, 0 when refused.
                it.hasUserConsentAdNetwork(AdNetwork.MINTEGRAL)?.let { hasUserConsent ->
                    sdk.setConsentStatus(
                        context,
                        if (hasUserConsent) 1 else 0
                    )
                }
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setPangle(
        config: PAGConfig.Builder,
        isTestMode: Boolean
    ) {
        try {
            AdfurikunMovieOptions.also {
                // setPAConsent gets 0 when the app is child-directed and 1 when it is not.
                it.isChildDirected()?.let { isChildDirected ->
                    config.setPAConsent(if (isChildDirected) 0 else 1)
                }
                it.hasUserConsentAdNetwork(AdNetwork.PANGLE)?.let { hasUserConsent ->
                    if (hasUserConsent) {
                        config.setGDPRConsent(1)
                    } else {
                        config.setGDPRConsent(0)
                    }
                }
            }
            // Test mode sets debug logging on the builder; it only takes effect when the caller
            // builds and uses the config.
            config.debugLog(isTestMode)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setUnityAds(context: Context, isTestMode: Boolean) {
        // These keys are resolved outside the try, so a failure here reaches the caller.
        val childDirectedKey = dc.`Əˑɓ_`(516637416)
        val familiesPolicyKey = dc.`ʏ͔ǌɑ`(-1368375468)
        try {
            val metaData = MediationMetaData(context)
            // Null counts as false.
            val familiesPolicy = AdfurikunMovieOptions.isGoogleFamiliesPolicy() ?: false
            // The families-policy entry is "app" when the policy is true and "none" otherwise,
            // including when it is null.
            metaData.set(familiesPolicyKey, if (familiesPolicy) "app" else "none")

            // Child-directed is reported true only when it is set true and the families policy is
            // off. For example, child-directed true with policy true reports false.
            metaData.set(
                childDirectedKey,
                AdfurikunMovieOptions.isChildDirected() == true && !familiesPolicy
            )

            AdfurikunMovieOptions.also {
                it.hasUserConsentAdNetwork(AdNetwork.UNITY_ADS)?.let { hasUserConsent ->
                    metaData.set(
                        "gdpr.consent",
                        hasUserConsent
                    )
                }
            }
            // The metadata entries take effect only after commit.
            metaData.commit()
        } catch (e: NoSuchMethodError) {
        }
        // Debug mode is set even when the metadata step failed, because it sits outside the try.
        // Only NoSuchMethodError is caught above, so other exceptions from the metadata step
        // propagate.
        UnityAds.setDebugMode(isTestMode)
    }

    @JvmStatic
    fun setVungle() {
        try {
            AdfurikunMovieOptions.also {
                var isCoppaEnable = it.isChildDirected()
                val googleFamiliesPolicy = it.isGoogleFamiliesPolicy()
                // Same merge as setInMobi: a true child-directed value is kept; otherwise a
                // non-null families policy decides the COPPA status.
                if (googleFamiliesPolicy != null && isCoppaEnable != true) {
                    isCoppaEnable = googleFamiliesPolicy
                }
                isCoppaEnable?.let { isEnable ->
                    VunglePrivacySettings.setCOPPAStatus(isEnable)
                }
                // A null consent skips the GDPR call; otherwise the boolean is passed with a fixed
                // version string.
                it.hasUserConsentAdNetwork(AdNetwork.VUNGLE)?.let { gdprConsent ->
                    VunglePrivacySettings.setGDPRStatus(
                        gdprConsent,
                        "4.3.0"
                    )
                }
            }
        } catch (e: Exception) {
        }
    }

    fun getAdMobVersion(): String {
        val defaultVersion = dc.`ʒʔ̔Ɠ`(-1396834526)
        try {
            // Reflection looks up the Mobile Ads class and its static getVersion at run time, and
            // any exception here falls through to the default.
            Class.forName(
                "com.google.android.gms.ads.MobileAds"
            ).getMethod("getVersion").invoke(null)?.toString()?.let {
                return it
            }
        } catch (e: Exception) {
        }
        // Returned when the class or method is missing, invoke returns null, or any exception
        // occurs.
        return defaultVersion
    }
}
