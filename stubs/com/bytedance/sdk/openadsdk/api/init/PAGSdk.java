// Stand-in for the Pangle SDK's PAGSdk: plain, called members only (init needs an app id).
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {
    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        boolean valid = config != null && config.appId != null && !config.appId.trim().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valid) {
                callback.success();
            } else {
                callback.fail(-1, "app id is empty");
            }
        });
    }

    /**
     * Gives a fixed version string here, where the real Pangle SDK reports the version it was
     * built as.
     */
    public static String getSDKVersion() {
        return "1.0.0";
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}
