// Stand-in for the Vungle SDK's VungleAds: plain, called members only.
package com.vungle.ads;

public class VungleAds {
    private VungleAds() {
    }

    public static String getSdkVersion() {
        return "1.0.0";
    }
}
