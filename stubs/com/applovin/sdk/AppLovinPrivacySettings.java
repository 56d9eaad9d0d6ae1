// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: plain, called members only.
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent) {
    }
}
