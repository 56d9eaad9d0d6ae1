// Stand-in for the Mintegral SDK's SDKInitStatusListener: plain, called members only.
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String message);
}
