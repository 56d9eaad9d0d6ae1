// Stand-in for the IronSource SDK's IronSourceAds: plain, called members only.
package com.unity3d.ironsourceads;

public class IronSourceAds {
    private IronSourceAds() {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setConsent(boolean consent) {
    }
}
