// Stand-in for the ad SDK's entry point (the ad service is not rebuilt here): init starts the SDK
// for the application it is given; getAdManager hands out the stand-in ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    static Context application = null;

    public static void init(Context context, TTAdConfig config) {
        application = context;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
