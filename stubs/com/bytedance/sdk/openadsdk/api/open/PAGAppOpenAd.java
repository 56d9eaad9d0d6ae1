// Stand-in for the Pangle SDK's PAGAppOpenAd: plain, called members only (loads, shows, dismisses).
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PAGAppOpenAd {
    private PAGAppOpenAdInteractionCallback interactionListener;

    private PAGAppOpenAd() {
    }

    public static void loadAd(String placementId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        post(() -> {
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onError(-1, "placement id is empty");
            } else {
                listener.onAdLoaded(new PAGAppOpenAd());
            }
        });
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionCallback listener) {
        interactionListener = listener;
    }

    /**
     * Ignores the activity and displays nothing: it posts onAdShowed and then onAdDismissed at
     * once, where the real ad stays up until the user closes it.
     */
    public void show(Activity activity) {
        post(() -> {
            if (interactionListener != null) {
                interactionListener.onAdShowed();
            }
        });
        post(() -> {
            if (interactionListener != null) {
                interactionListener.onAdDismissed();
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
