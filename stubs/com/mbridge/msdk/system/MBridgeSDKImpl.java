// Stand-in for the Mintegral SDK's MBridgeSDKImpl: plain, called members only (init needs app id and key).
package com.mbridge.msdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDKImpl implements a {
    private static final String APP_ID = "appId";
    private static final String APP_KEY = "appKey";

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(APP_ID, appId);
        map.put(APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        boolean valid = !isBlank(configuration.get(APP_ID)) && !isBlank(configuration.get(APP_KEY));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valid) {
                listener.onInitSuccess();
            } else {
                listener.onInitFail("app id or app key is empty");
            }
        });
    }

    /**
     * Both privacy setters have empty bodies here, unlike the real SDK, which records the COPPA
     * and consent status.
     */
    @Override
    public void setCoppaStatus(Context context, boolean isChild) {
    }

    @Override
    public void setConsentStatus(Context context, int status) {
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
