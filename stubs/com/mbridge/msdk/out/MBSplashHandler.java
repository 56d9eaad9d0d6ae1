// Stand-in for the Mintegral SDK's MBSplashHandler: plain, called members only (preloads, shows, dismisses).
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class MBSplashHandler {
    private final String placementId;
    private final String unitId;
    private final MBridgeIds ids = new MBridgeIds();
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private View logoView;
    private int logoWidth;
    private int logoHeight;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public boolean isReady() {
        return ready;
    }

    public void setOrientation(int orientation) {
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void setLogoView(View view, int width, int height) {
        logoView = view;
        logoWidth = width;
        logoHeight = height;
    }

    /**
     * Succeeds for any non-blank placement and unit id without fetching an ad, unlike the real
     * preload.
     */
    public void preLoad() {
        post(() -> {
            MBSplashLoadListener listener = loadListener;
            if (isBlank(placementId) || isBlank(unitId)) {
                if (listener != null) {
                    listener.onLoadFailed(ids, "placement id or unit id is empty", -1);
                }
                return;
            }
            ready = true;
            if (listener != null) {
                listener.onLoadSuccessed(ids, 0);
            }
        });
    }

    /**
     * Instead of an ad it adds a blank full-size view, plus the logo when that has no parent, then
     * posts onShowSuccessed and onDismiss at once; onAdTick and onAdClicked never fire, where the
     * real splash counts down until it is closed.
     */
    public void show(ViewGroup container) {
        if (!ready || container == null) {
            post(() -> {
                if (showListener != null) {
                    showListener.onShowFailed(ids, "no ad ready or no container");
                }
            });
            return;
        }
        ready = false;
        container.addView(new View(container.getContext()), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (logoView != null && logoView.getParent() == null) {
            container.addView(logoView, new ViewGroup.LayoutParams(logoWidth, logoHeight));
        }
        post(() -> {
            if (showListener != null) {
                showListener.onShowSuccessed(ids);
            }
        });
        post(() -> {
            if (showListener != null) {
                showListener.onDismiss(ids, 0);
            }
        });
    }

    public void onDestroy() {
        ready = false;
        loadListener = null;
        showListener = null;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
