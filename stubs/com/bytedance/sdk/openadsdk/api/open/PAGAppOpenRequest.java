// Stand-in for the Pangle SDK's PAGAppOpenRequest: plain, called members only.
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    public void setTimeout(int timeoutMillis) {
    }
}
