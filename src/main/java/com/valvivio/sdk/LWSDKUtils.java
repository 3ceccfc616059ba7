/*
 * Bridges a Unity game to Android services: it initialises the TTAdSdk ad library, copies text to
 * the clipboard and shows a splash ad over the activity's content. The splash flow runs on the UI
 * thread. Once the ad loads, its view is added full screen and Unity's LWSDKMessageReciver object
 * is told through UnitySendMessage. When the ad is skipped or its time runs out, the view is
 * removed and Unity gets a close message.
 */
package com.valvivio.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.MainThread;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.unity3d.player.UnityPlayer;

public class LWSDKUtils {

    public static void InitBUAdSDK(Activity activity, String appId, String appName) {
        // The SDK is initialised with the activity's Application rather than the activity itself;
        // the app ID and name come from the caller.
        TTAdSdk.init(activity.getApplication(),
                new TTAdConfig.Builder()
                        .appId(appId)
                        .useTextureView(true)
                        .appName(appName)
                        .titleBarTheme(1)
                        .allowShowNotify(true)
                        .allowShowPageWhenScreenLock(true)
                        .debug(true)
                        .directDownloadNetworkType(4, 3)
                        .supportMultiProcess(false)
                        .build());
    }

    /**
     * Places text on the clipboard as plain text under the label "Label". Any exception, such as a
     * missing clipboard service, is only logged.
     */
    public static void CopyTextToClipboard(Activity activity, String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", text);
            clipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void ShowSlpashAd(Activity activity, TTAdNative mTTAdNative, String codeId) {
        // Requests an ad for the caller's code ID, sized 1080×1920, with deep links allowed.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();

        // Loading starts on the UI thread. The listener callbacks are marked @MainThread and add
        // and remove views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                    // A load error or a timeout is ignored: no view is added and Unity gets no
                    // message.
                    @Override
                    @MainThread
                    public void onError(int code, String message) {

                    }

                    @Override
                    @MainThread
                    public void onTimeout() {

                    }

                    @Override
                    @MainThread
                    public void onSplashAdLoad(TTSplashAd ad) {
                        // A null ad ends here without notifying Unity.
                        if (ad == null) {
                            return;
                        }

                        // 获取开屏广告视图
                        final View view = ad.getSplashView();
                        // 显示广告
                        if (view != null) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            params.gravity = Gravity.CENTER;
                            // addContentView stacks the ad view over the existing content, filling
                            // the screen and centred.
                            activity.addContentView(view, params);
                            //广告加载完，通知Unity
                            UnityPlayer.UnitySendMessage("LWSDKMessageReciver", "OnSlashAdLoad", "");
                        }
                        //设置广告交互监听回调
                        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                            }

                            @Override
                            public void onAdShow(View view, int type) {
                            }

                            @Override
                            public void onAdSkip() {
                                // Removing the splash view from the container it was added to
                                // uncovers the game before Unity is told the ad closed.
                                ViewGroup v = (ViewGroup) view.getParent();
                                v.removeView(view);
                                UnityPlayer.UnitySendMessage("LWSDKMessageReciver", "OnSlashAdClose", "");
                            }

                            @Override
                            public void onAdTimeOver() {
                                // This does the same teardown as a skip when the countdown ends.
                                ViewGroup v = (ViewGroup) view.getParent();
                                v.removeView(view);
                                UnityPlayer.UnitySendMessage("LWSDKMessageReciver", "OnSlashAdClose", "");
                            }
                        });
                        //设置下载的监听回调
                        if (ad.getInteractionType() == 4) {
                            // The listener is attached only when getInteractionType() returns 4.
                            // None of its callbacks take any action.
                            ad.setDownloadListener(new TTAppDownloadListener() {
                                boolean hasShow = false;

                                @Override
                                public void onIdle() {
                                }

                                @Override
                                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                                }

                                @Override
                                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                                }

                                @Override
                                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                                }

                                @Override
                                public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                                }

                                @Override
                                public void onInstalled(String fileName, String appName) {
                                }
                            });
                        }
                    }
                });
            }
        });

    }
}
