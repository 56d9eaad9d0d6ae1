// Stand-in for the Google Mobile Ads SDK's MediationAppOpenAdConfiguration: plain, called members only.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/**
 * Holds only these four values here; the real configuration also carries values such as the bid
 * response and watermark.
 */
public class MediationAppOpenAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final boolean testRequest;

    public MediationAppOpenAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
            boolean testRequest) {
        this.context = context;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.testRequest = testRequest;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }

    public boolean isTestRequest() {
        return testRequest;
    }
}
