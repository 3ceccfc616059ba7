/*
 * Checks LWSDKUtils against the ad SDK stub. A splash ad appears in the activity's content view
 * only after InitBUAdSDK, fills it, and goes away on a click (skip) or after the stub's 3000 ms
 * countdown. Each load and close is read back from the "Unity" log tag written by the UnityPlayer
 * stub, and CopyTextToClipboard is checked through ClipboardManager.
 */
package com.valvivio.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LWSDKUtilsTest {

    private Activity activity;
    private ViewGroup content;
    private TTAdNative adNative;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        content = activity.findViewById(android.R.id.content);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Test
    public void splashAdsLoadOnlyOnceTheAdSdkIsStarted() {
        // Robolectric builds a new Application for each test. An init left over from an earlier
        // test therefore no longer matches, and the stub answers onError, so no view is added.
        showSplashAd();
        assertEquals(0, content.getChildCount());

        LWSDKUtils.InitBUAdSDK(activity, "5000000", "Gun");
        showSplashAd();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void splashAdCoversTheActivityUntilSkippedOrTimedOver() {
        LWSDKUtils.InitBUAdSDK(activity, "5000000", "Gun");
        showSplashAd();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getChildAt(0).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getChildAt(0).getLayoutParams().height);
        content.getChildAt(0).performClick();
        assertEquals(0, content.getChildCount());

        showSplashAd();
        // Five seconds passes the stub's 3000 ms countdown, so onAdTimeOver removes the view
        // without any click.
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, content.getChildCount());
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        String load = "LWSDKMessageReciver.OnSlashAdLoad()";
        String close = "LWSDKMessageReciver.OnSlashAdClose()";
        // The skip and the time-over each send one close, so the two ads give load, close, load,
        // close in that order.
        assertEquals(Arrays.asList(load, close, load, close), sent);
    }

    @Test
    public void copiesTextToTheClipboard() {
        LWSDKUtils.CopyTextToClipboard(activity, "邀请码 42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("邀请码 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void showSplashAd() {
        LWSDKUtils.ShowSlpashAd(activity, adNative, "887000000");
        // The stub posts the ad load to the main looper, so nothing is added until it idles.
        shadowOf(getMainLooper()).idle();
    }
}
