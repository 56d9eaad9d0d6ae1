// Stand-in for the Pangle SDK's PAGConfig: plain, called members only.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    final String appId;

    private PAGConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Each setting below is dropped and only appId reaches the config, while Pangle's builder
         * keeps them.
         */
        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder setPAConsent(int consent) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public Builder debugLog(boolean debug) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
