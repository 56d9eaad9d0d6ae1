// Stand-in for the Google Mobile Ads SDK's MobileAds: plain, called members only.
package com.google.android.gms.ads;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Read by reflection. */
    public static VersionInfo getVersion() {
        return new VersionInfo(1, 0, 0);
    }
}
