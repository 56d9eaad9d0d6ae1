// Stand-in for the Five SDK's FiveAd: plain, called members only.
package com.five_corp.ad;

public class FiveAd {
    private FiveAd() {
    }

    public static String getSdkVersion() {
        return "1.0.0";
    }
}
