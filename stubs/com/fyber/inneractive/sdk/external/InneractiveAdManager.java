// Stand-in for the Fyber SDK's InneractiveAdManager: plain, called members only.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private InneractiveAdManager() {
    }

    public static void currentAudienceAppliesToCoppa() {
    }

    public static void currentAudienceIsAChild() {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void clearGdprConsentData() {
    }

    public static String getVersion() {
        return "1.0.0";
    }
}
