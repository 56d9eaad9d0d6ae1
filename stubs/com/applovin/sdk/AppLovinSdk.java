// Stand-in for the AppLovin SDK's AppLovinSdk: plain, called members only.
package com.applovin.sdk;

public class AppLovinSdk {
    public static final String VERSION = "1.0.0";

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
