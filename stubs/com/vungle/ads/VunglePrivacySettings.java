// Stand-in for the Vungle SDK's VunglePrivacySettings: plain, called members only.
package com.vungle.ads;

public class VunglePrivacySettings {
    private VunglePrivacySettings() {
    }

    public static void setCOPPAStatus(boolean isUserCoppa) {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
    }
}
