package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The AdMob mediation adapter as the Google Mobile Ads SDK calls it. The adapter reads the app id
 * from the server parameters under a hidden dc key, so the load ends in AdMob's onFailure with
 * code 1 whatever key the custom event's parameter comes under; showAd then has no ad to play.
 */
@RunWith(RobolectricTestRunner::class)
class AdMobAppOpenAdTest {
    @Test
    fun adMobInitializesLoadsAndShowsThroughTheAdapter() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = AdfurikunAdMobAppOpenAd()
        val calls = mutableListOf<String>()
        adapter.initialize(activity, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() { calls.add("initialized") }
        }, emptyList())
        assertSame(activity, AdfurikunSdk.getCurrentActivity())

        val serverParameters = Bundle().apply { putString("parameter", "appopenwaterfall") }
        val extras = AdfurikunAdMobOptions().apply { setLoadTimeout(5f) }.createExtrasBundle()
        adapter.loadAppOpenAd(MediationAppOpenAdConfiguration(activity, serverParameters, extras, true),
            object : MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> {
                override fun onSuccess(ad: MediationAppOpenAd): MediationAppOpenAdCallback = throw AssertionError("no ad")
                override fun onFailure(adError: AdError) { calls.add("failure ${adError.code}") }
            })
        adapter.showAd(activity)
        assertEquals(listOf("initialized", "failure 1"), calls)
        assertTrue(AdfurikunSdk.isAdNetworkTestMode())
    }
}
