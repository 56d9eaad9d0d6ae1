// Stand-in for the InMobi SDK's InMobiSdk: plain, called members only.
package com.inmobi.sdk;

import org.json.JSONObject;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private InMobiSdk() {
    }

    /**
     * Does nothing here, unlike the real SDK, which applies the age restriction.
     */
    public static void setIsAgeRestricted(boolean isAgeRestricted) {
    }

    public static void updateGDPRConsent(JSONObject consent) {
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public enum LogLevel {
        NONE,
        DEBUG
    }
}
