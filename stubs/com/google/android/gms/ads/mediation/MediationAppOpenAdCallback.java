// Stand-in for the Google Mobile Ads SDK's MediationAppOpenAdCallback: plain, called members only.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAppOpenAdCallback {
    void onAdOpened();

    void onAdClosed();

    void onAdFailedToShow(AdError adError);
}
