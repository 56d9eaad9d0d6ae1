// Stand-in for the Pangle SDK's PAGAppOpenAdInteractionCallback: plain, called members only.
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public interface PAGAppOpenAdInteractionCallback {
    void onAdShowed();

    void onAdShowFailed(PAGErrorModel error);

    void onAdClicked();

    void onAdDismissed();
}
