package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork

/** Privacy and audience options the app sets; null means not set. */
object AdfurikunMovieOptions {
    private var hasUserConsent: Boolean? = null
    private var childDirected: Boolean? = null
    private var googleFamiliesPolicy: Boolean? = null
    private var userIsMinor: Boolean? = null
    private val adNetworkConsent = HashMap<AdNetwork, Boolean>()
    private var umpAllowList: String? = null
    private var umpDenyList: String? = null

    fun setHasUserConsent(value: Boolean?) { hasUserConsent = value }
    fun setChildDirected(value: Boolean?) { childDirected = value }
    fun setGoogleFamiliesPolicy(value: Boolean?) { googleFamiliesPolicy = value }
    fun setUserIsMinor(value: Boolean?) { userIsMinor = value }
    fun setUMPLists(allow: String?, deny: String?) { umpAllowList = allow; umpDenyList = deny }
    fun setHasUserConsentAdNetwork(adNetwork: AdNetwork, value: Boolean) { adNetworkConsent[adNetwork] = value }

    fun getHasUserConsent(): Boolean? = hasUserConsent
    fun isChildDirected(): Boolean? = childDirected
    fun isGoogleFamiliesPolicy(): Boolean? = googleFamiliesPolicy
    fun getUserIsMinor(): Boolean? = userIsMinor
    fun getUMPAllowListStr(): String? = umpAllowList
    fun getUMPDenyListStr(): String? = umpDenyList
    /** The consent given for one network, else the general one. */
    fun hasUserConsentAdNetwork(adNetwork: AdNetwork): Boolean? = adNetworkConsent[adNetwork] ?: hasUserConsent

    /** Whether full-screen ads start with sound. */
    var soundStatus: AdfurikunSdk.Sound = AdfurikunSdk.Sound.ENABLE
}
