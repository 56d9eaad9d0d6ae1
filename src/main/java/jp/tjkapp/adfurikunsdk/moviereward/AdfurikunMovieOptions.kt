package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork

/** Privacy and audience options the app sets; null means not set. */
object AdfurikunMovieOptions {
    private var hasUserConsent: Boolean? = null
    private var childDirected: Boolean? = null
    private var googleFamiliesPolicy: Boolean? = null
    private var userIsMinor: Boolean? = null

    fun setHasUserConsent(value: Boolean?) { hasUserConsent = value }
    fun setChildDirected(value: Boolean?) { childDirected = value }
    fun setGoogleFamiliesPolicy(value: Boolean?) { googleFamiliesPolicy = value }
    fun setUserIsMinor(value: Boolean?) { userIsMinor = value }

    fun getHasUserConsent(): Boolean? = hasUserConsent
    fun isChildDirected(): Boolean? = childDirected
    fun isGoogleFamiliesPolicy(): Boolean? = googleFamiliesPolicy
    fun getUserIsMinor(): Boolean? = userIsMinor
    /** Nothing in this build sets the UMP lists. */
    fun getUMPAllowListStr(): String? = null
    fun getUMPDenyListStr(): String? = null
    /** Nothing in this build sets a consent per network, so each network has the general one. */
    fun hasUserConsentAdNetwork(adNetwork: AdNetwork): Boolean? = hasUserConsent

    /** Whether full-screen ads start with sound. */
    var soundStatus: AdfurikunSdk.Sound = AdfurikunSdk.Sound.ENABLE
}
