// Stand-in for the ad SDK's ad request (the ad service is not rebuilt here): the builder takes
// what LWSDKUtils asks for; the stand-in serves the same placeholder for every slot.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    public static class Builder {
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
