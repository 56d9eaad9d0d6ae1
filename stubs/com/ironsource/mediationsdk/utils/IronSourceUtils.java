// Stand-in for the IronSource SDK's IronSourceUtils: plain, called members only.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "1.0.0";
    }
}
