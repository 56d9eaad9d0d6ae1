// Stand-in for the Unity Ads SDK's UnityAds: plain, called members only.
package com.unity3d.ads;

public class UnityAds {
    private UnityAds() {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static String getVersion() {
        return "1.0.0";
    }
}
