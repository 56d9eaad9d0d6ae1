// Stand-in for the Mintegral SDK's MBSplashLoadListener: plain, called members only.
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int type);

    void onLoadFailed(MBridgeIds ids, String message, int code);

    void isSupportZoomOut(MBridgeIds ids, boolean supported);
}
