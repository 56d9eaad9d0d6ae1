/*
 * Drives one app-open ad through AdfurikunAdMobAppOpenAd the way AdMob's mediation layer would:
 * initialize, then loadAppOpenAd, then showAd, all on one adapter instance. The load configuration
 * carries APP_ID as the custom event's server value and an extras bundle built from
 * AdfurikunAdMobOptions. Each callback only prints what it received, so the printed lines show
 * which steps the adapter reached and in what order.
 */
package com.welsalix.cloudia;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;

import java.util.Collections;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdMobAppOpenAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdMobOptions;

/**
 * AdMob's part of an app-open ad through the mediation adapter: initialize, loadAppOpenAd with the
 * custom event's server parameter and the app's extras, then showAd; prints what the callbacks got.
 */
public final class AdMobStart {
    /** An app id that the ad server stand-in serves app-open ad info for. */
    public static final String APP_ID = "appopenwaterfall";

    /**
     * No instances; everything goes through the static run.
     */
    private AdMobStart() {
    }

    /**
     * The activity is both the context for initialize and the configuration and the activity that
     * showAd is given.
     */
    public static void run(Activity activity) {
        AdfurikunAdMobAppOpenAd adapter = new AdfurikunAdMobAppOpenAd();
        // An empty list is passed as the mediation configurations, so the adapter gets no
        // per-network settings here.
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                System.out.println("== AdMob adapter: initialization succeeded");
            }
        }, Collections.emptyList());

        // AdMob hands a custom event its server value under "parameter".
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", APP_ID);
        AdfurikunAdMobOptions options = new AdfurikunAdMobOptions();
        // The timeout must be set before createExtrasBundle below, since the bundle is built from
        // the options at that moment.
        options.setLoadTimeout(5f);
        MediationAppOpenAdConfiguration configuration =
                new MediationAppOpenAdConfiguration(activity, serverParameters, options.createExtrasBundle(), true);
        adapter.loadAppOpenAd(configuration, new MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>() {
            @Override
            public MediationAppOpenAdCallback onSuccess(MediationAppOpenAd ad) {
                System.out.println("== AdMob adapter: ad loaded");
                return new MediationAppOpenAdCallback() {
                    @Override
                    public void onAdOpened() {
                        System.out.println("== AdMob adapter: ad opened");
                    }

                    @Override
                    public void onAdClosed() {
                        System.out.println("== AdMob adapter: ad closed");
                    }

                    @Override
                    public void onAdFailedToShow(AdError adError) {
                        System.out.println("== AdMob adapter: show failed, code " + adError.getCode());
                    }
                };
            }

            @Override
            public void onFailure(AdError adError) {
                System.out.println("== AdMob adapter: load failed, code " + adError.getCode()
                        + ", message " + adError.getMessage());
            }
        });

        // Called as soon as loadAppOpenAd returns, without waiting for onSuccess; CloudiaStart
        // idles the main looper only after run returns, so work posted there runs after this call.
        adapter.showAd(activity);
        System.out.println("== AdMob adapter: showAd called");
    }
}
