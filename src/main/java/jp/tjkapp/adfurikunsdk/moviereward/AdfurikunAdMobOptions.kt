/*
 * Collects AdMob mediation options through setters and turns them into a Bundle whose values are
 * all strings. Booleans are written with toString and read back with toBoolean. Numbers are
 * written with toString and parsed back with toFloat or toInt. The companion functions do the
 * reverse work: they read such a bundle into a timeout, a native size and a custom-parameter map,
 * or push its flags into AdfurikunSdk. Every reader swallows exceptions and falls back to a
 * default (0, null or false). Only the custom parameters are read under the same literal key that
 * createExtrasBundle writes; every other key comes from dc.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.xshield.dc

import org.json.JSONObject

class AdfurikunAdMobOptions {
    /**
     * Always written to the bundle, so a bundle from this class always carries a debug value,
     * "false" by default.
     */
    internal var mIsDebugMode = false
    /**
     * This field and the next three are tri-state. Null means the key is left out of the bundle,
     * so a reader can tell "not set" apart from false.
     */
    internal var mSoundState: Boolean? = null
    internal var mHasUserConsent: Boolean? = null
    internal var mIsChildDirected: Boolean? = null
    internal var mIsGoogleFamiliesPolicy: Boolean? = null
    internal var mUserIsMinor = false
    internal var mCustomParams: Map<String, String>? = null
    /**
     * With no setter call this is written as "0.0" and the native size as "0". Readers also return
     * 0 when a key is absent, so 0 stands for "not set".
     */
    internal var mLoadTimeout = 0.0f
    internal var mNativeAdWidth = 0
    internal var mNativeAdHeight = 0

    /**
     * Builds a new Bundle on each call, so later setter calls do not change a bundle already
     * returned. If any put throws, the bundle is returned with only the keys added before the
     * failure.
     */
    fun createExtrasBundle(): Bundle {
        val extrasBundle = Bundle()
        try {
            extrasBundle.putString("ADF_IS_DEBUG_MODE", mIsDebugMode.toString())
            if (mSoundState != null) {
                extrasBundle.putString("ADF_SOUND_STATE", mSoundState.toString())
            }
            if (mHasUserConsent != null) {
                extrasBundle.putString("ADF_HAS_USER_CONSENT", mHasUserConsent.toString())
            }
            if (mIsChildDirected != null) {
                extrasBundle.putString("ADF_IS_CHILD_DIRECTED", mIsChildDirected.toString())
            }
            if (mIsGoogleFamiliesPolicy != null) {
                extrasBundle.putString("ADF_IS_GOOGLE_FAMILIES_POLICY", mIsGoogleFamiliesPolicy.toString())
            }
            extrasBundle.putString("ADF_USER_IS_MINOR", mUserIsMinor.toString())
            // A null or empty map adds no key. Otherwise each pair becomes one JSON member, for
            // example {"a" to "1"} is stored as the text {"a":"1"}, which convertCustomParams can
            // parse back.
            mCustomParams?.let { params ->
                if (params.isNotEmpty()) {
                    val json = JSONObject()
                    for ((key, value) in params) {
                        json.put(key, value)
                    }
                    extrasBundle.putString("ADF_CUSTOM_PARAMS", json.toString())
                }
            }
            // Float.toString keeps the decimal form, for example 2.5f becomes "2.5", which
            // convertLoadTimeout's toFloat reads back unchanged.
            extrasBundle.putString("ADF_LOAD_TIMEOUT", mLoadTimeout.toString())
            extrasBundle.putString("ADF_NATIVE_AD_WIDTH", mNativeAdWidth.toString())
            extrasBundle.putString("ADF_NATIVE_AD_HEIGHT", mNativeAdHeight.toString())
        } catch (e: Exception) {
        }
        return extrasBundle
    }

    fun setChildDirected(isChildDirected: Boolean) {
        mIsChildDirected = isChildDirected
    }

    /**
     * The map is kept by reference. A mutable map changed after this call shows its contents as
     * they are when createExtrasBundle runs. Passing null clears the parameters.
     */
    fun setCustomParams(customParams: Map<String, String>?) {
        this.mCustomParams = customParams
    }

    fun setDebugMode(isDebugMode: Boolean) {
        mIsDebugMode = isDebugMode
    }

    fun setGoogleFamiliesPolicy(isGoogleFamiliesPolicy: Boolean) {
        mIsGoogleFamiliesPolicy = isGoogleFamiliesPolicy
    }

    fun setHasUserConsent(hasUserConsent: Boolean) {
        this.mHasUserConsent = hasUserConsent
    }

    /**
     * No range check is made; zero or a negative value is stored and serialized as given.
     */
    fun setLoadTimeout(timeout: Float) {
        this.mLoadTimeout = timeout
    }

    /**
     * Width and height are always replaced together; there is no way to set only one of them.
     */
    fun setNativeAdSize(width: Int, height: Int) {
        mNativeAdWidth = width
        mNativeAdHeight = height
    }

    fun setSoundState(soundState: Boolean) {
        mSoundState = soundState
    }

    fun setUserIsMinor(userIsMinor: Boolean) {
        mUserIsMinor = userIsMinor
    }

    companion object {
        /**
         * Returns 0f when extras is null, the key is absent, the value is null, or the text is not
         * a number. For example "3" gives 3.0f and "abc" gives 0f, because the
         * NumberFormatException is caught.
         */
        internal fun convertLoadTimeout(extras: Bundle?): Float {
            val key = dc.`_͎ɍɒ_`(-2049017531)
            var loadTimeout = 0f
            try {
                if (extras != null && extras.containsKey(key)) {
                    val strLoadTimeout = extras.getString(key)
                    if (strLoadTimeout != null) {
                        loadTimeout = strLoadTimeout.toFloat()
                    }
                }
            } catch (e: Exception) {
            }
            return loadTimeout
        }

        /**
         * Uses toInt, so a decimal string such as "320.5" fails to parse and gives 0, the same as
         * an absent key.
         */
        internal fun convertNativeAdWidth(extras: Bundle?): Int {
            val key = dc.`ʎɎǒˏ`(786408239)
            var width = 0
            try {
                if (extras != null && extras.containsKey(key)) {
                    val strWidth = extras.getString(key)
                    if (strWidth != null) {
                        width = strWidth.toInt()
                    }
                }
            } catch (e: Exception) {
            }
            return width
        }

        /**
         * Follows the same rules as the width: null, absent or non-integer text gives 0.
         */
        internal fun convertNativeAdHeight(extras: Bundle?): Int {
            val key = dc.`Ɏ̑ˎƓ`(-412374821)
            var height = 0
            try {
                if (extras != null && extras.containsKey(key)) {
                    val strHeight = extras.getString(key)
                    if (strHeight != null) {
                        height = strHeight.toInt()
                    }
                }
            } catch (e: Exception) {
            }
            return height
        }

        /**
         * Returns null when extras is null or the key is absent, and also when the value is null
         * or blank. Once a value passes those checks, a map is returned even if parsing fails.
         * Malformed JSON therefore yields an empty map rather than null.
         */
        internal fun convertCustomParams(extras: Bundle?): Map<String, String>? {
            var customParams: Map<String, String>? = null
            try {
                if (extras != null && extras.containsKey("ADF_CUSTOM_PARAMS")) {
                    val paramsStr = extras.getString("ADF_CUSTOM_PARAMS")
                    if (paramsStr == null || paramsStr.isBlank()) {
                        return null
                    }
                    val params = HashMap<String, String>()
                    // This inner catch keeps any pairs already copied, so a failure part-way
                    // through returns a partial map instead of discarding it.
                    try {
                        val jsonObject = JSONObject(paramsStr)
                        val keys = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = jsonObject.getString(key)
                            params[key] = value
                            LogUtil.d("adfurikun", "AdfurikunAdMobOptions CustomParams: $key=$value")
                        }
                    } catch (e: Exception) {
                    }
                    customParams = params
                }
            } catch (e: Exception) {
            }
            return customParams
        }

        // Applies the options carried in the mediation extras to the SDK
        internal fun settingAdfurikunAdMobOptions(extras: Bundle?, isTestMode: Boolean) {
            // Each key below is applied only when present in extras, so an absent key leaves the
            // SDK's current setting untouched.
            val userIsMinorKey = dc.`Ɏ̑ˎƓ`(-412374157)
            val googleFamiliesPolicyKey = dc.`ʏ͔ǌɑ`(-1368212060)
            val childDirectedKey = dc.`ǌƑˎˌ`(-161736506)
            val hasUserConsentKey = dc.`Əˑɓ_`(516130960)
            val soundStateKey = dc.`ʎɎǒˏ`(786414799)
            val logLevelKey = dc.`ǌƑˎˌ`(-161735946)
            val logTag = dc.`_̓ȏƒǑ`(1861167593)
            // Reused by the log-level, sound and minor checks. For each of them a present key with
            // a null value counts as false.
            var flag = false
            try {
                extras?.let {
                    if (it.containsKey(logLevelKey)) {
                        // String.toBoolean is true only for "true" in any letter case. For example
                        // "TRUE" gives true, while "1" or "yes" gives false.
                        flag = it.getString(logLevelKey)?.toBoolean() ?: false
                        AdfurikunSdk.setLogLevel(if (flag) LogLevel.VERBOSE else LogLevel.NONE)
                        LogUtil.d(logTag, dc.`ǌƑˎˌ`(-161738562) + flag)
                    }
                    if (it.containsKey(soundStateKey)) {
                        flag = it.getString(soundStateKey)?.toBoolean() ?: false
                        AdfurikunSdk.setAdfurikunMovieSoundState(flag)
                        LogUtil.d(logTag, dc.`ʎɎǒˏ`(786412615) + flag)
                    }
                    if (it.containsKey(hasUserConsentKey)) {
                        // Unlike the flag cases, consent, child-directed and families-policy
                        // values are passed on as nullable. A present key holding null sends null
                        // to the SDK rather than false.
                        val hasUserConsent = it.getString(hasUserConsentKey)?.toBoolean()
                        AdfurikunSdk.setHasUserConsent(hasUserConsent)
                        LogUtil.d(logTag, dc.`_̓ȏƒǑ`(1861191537) + hasUserConsent)
                    }
                    if (it.containsKey(childDirectedKey)) {
                        val childDirected = it.getString(childDirectedKey)?.toBoolean()
                        AdfurikunSdk.setChildDirected(childDirected)
                        LogUtil.d(logTag, dc.`_͎ɍɒ_`(-2049023939) + childDirected)
                    }
                    if (it.containsKey(googleFamiliesPolicyKey)) {
                        val googleFamiliesPolicy = it.getString(googleFamiliesPolicyKey)?.toBoolean()
                        AdfurikunSdk.setGoogleFamiliesPolicy(googleFamiliesPolicy)
                        LogUtil.d(logTag, dc.`Əˑɓ_`(516132248) + googleFamiliesPolicy)
                    }
                    if (it.containsKey(userIsMinorKey)) {
                        flag = it.getString(userIsMinorKey)?.toBoolean() ?: false
                        // Only a true value calls the SDK. A false value is logged but never
                        // clears a minor setting made earlier.
                        if (flag) {
                            AdfurikunSdk.setUserIsMinor()
                        }
                        LogUtil.d(logTag, dc.`ʎɎǒˏ`(786415599) + flag)
                    }
                }
            } catch (e: Exception) {
            }
            // Runs outside the try, so test mode is applied even when extras is null or reading it
            // threw.
            AdfurikunSdk.setAdNetworkTestMode(isTestMode)
            LogUtil.d(logTag, dc.`Əˑɓ_`(516129768) + isTestMode)
        }
    }
}
