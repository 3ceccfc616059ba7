// Stand-in for the ad SDK's ad manager (the ad service is not rebuilt here). Its TTAdNative answers
// on the main thread: onError while the SDK is not started for the application, else onSplashAdLoad
// with a download ad (interaction type 4) whose view is a solid orange placeholder. A click on that
// view is the user's skip (onAdSkip); else the ad's countdown ends in onAdTimeOver.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TTAdManager {

    static final long COUNTDOWN_MILLIS = 3000;

    public TTAdNative createAdNative(final Context context) {
        return new TTAdNative() {
            @Override
            public void loadSplashAd(AdSlot adSlot, final SplashAdListener listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TTAdSdk.application != context.getApplicationContext()) {
                            listener.onError(-1, "TTAdSdk.init has not been called");
                        } else {
                            listener.onSplashAdLoad(new PlaceholderSplashAd(context));
                        }
                    }
                });
            }
        };
    }

    static class PlaceholderSplashAd implements TTSplashAd {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final View view;

        PlaceholderSplashAd(Context context) {
            view = new View(context);
            view.setBackgroundColor(Color.rgb(255, 140, 0));
        }

        @Override
        public View getSplashView() {
            return view;
        }

        @Override
        public int getInteractionType() {
            return 4;
        }

        @Override
        public void setSplashInteractionListener(final AdInteractionListener listener) {
            final Runnable timeOver = new Runnable() {
                @Override
                public void run() {
                    view.setOnClickListener(null);
                    listener.onAdTimeOver();
                }
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(timeOver);
                    view.setOnClickListener(null);
                    listener.onAdSkip();
                }
            });
            handler.postDelayed(timeOver, COUNTDOWN_MILLIS);
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener listener) {
            // the placeholder starts no download
        }
    }
}
