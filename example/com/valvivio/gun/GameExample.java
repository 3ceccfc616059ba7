// The game's part, run under Robolectric: the game's Activity and the calls that its C# scripts make
// to the plug-in, the answers that a user and Android's download service give, and what comes back
// at each step. Run: mvn test -Dtest=GameExample [-Dupdate.url=http://localhost:8000/gun.apk]
package com.valvivio.gun;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.valvivio.sdk.DownloadServiceShadow;
import com.valvivio.sdk.DownloadUtils;
import com.valvivio.sdk.LWSDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs the whole update path under Robolectric. The DownloadServiceShadow config makes
 * DownloadManager's cursor return the byte counts through getInt, so the progress lines below show
 * real numbers rather than 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceShadow.class)
public class GameExample {

    // the game's Activity hands its results on to the plug-in
    public static class GameActivity extends Activity {
        /**
         * Forwards every activity result to the plug-in. Without this, the settings screen's
         * return in allowInstallsOnSettingsScreen would not reach DownloadUtils, and neither the
         * download nor the install would resume.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            DownloadUtils.OnActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        // The URL is only parsed, queued and shown. Nothing in this run fetches it, because the
        // byte counts and status are set by hand below.
        String url = System.getProperty("update.url", "http://localhost:8000/gun.apk");
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        ShadowActivity screen = shadowOf(game);
        ShadowPackageManager device = shadowOf(game.getPackageManager());
        ShadowLooper ui = shadowOf(getMainLooper());
        // Registers the plug-in's broadcast receiver so that the completion broadcast near the end
        // reaches it. UnRegisterReceiver at the end of the run is its pair.
        DownloadUtils.RegisterReceiver(game);

        LWSDKUtils.InitBUAdSDK(game, "5000000", "Gun");
        // The ad stub answers only for the application that TTAdSdk.init was given, so InitBUAdSDK
        // must come first. The load is posted to the main looper, which is why the next line
        // idles.
        LWSDKUtils.ShowSlpashAd(game, TTAdSdk.getAdManager().createAdNative(game), "887000000");
        ui.idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The placeholder ad view is added to the content view, so the count printed here is 1. A
        // click on it counts as the skip, and the second print shows 0.
        print("splash ad", content.getChildCount() + " view over the game; the user skips it");
        content.getChildAt(0).performClick();
        print("splash ad", content.getChildCount() + " view over the game");
        // The UnityPlayer stub logs each UnitySendMessage under the tag "Unity", so this prints
        // the load message and then the close message.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            print("to Unity", message.msg);
        }

        LWSDKUtils.CopyTextToClipboard(game, "邀请码 42");
        print("clipboard", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // the device: storage permission granted, DownloadManager on, installs from unknown sources not yet allowed
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo downloadService = new PackageInfo();
        downloadService.packageName = "com.android.providers.downloads";
        device.installPackage(downloadService);
        // Because installs from unknown sources are not allowed yet, StartDownloadAPK first shows
        // a dialog. Tapping its positive button leads to the settings screen instead of straight
        // to a download.
        device.setCanRequestPackageInstalls(false);
        DownloadManager downloads = game.getSystemService(DownloadManager.class);
        downloads.enqueue(new DownloadManager.Request(Uri.parse(url))); // Robolectric's first id is 0, the plug-in's "none"

        DownloadUtils.StartDownloadAPK(game, url);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        print("dialog", shadowOf(ask).getTitle() + ": " + shadowOf(ask).getMessage() + " The user taps 赏给你");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted, including starting the unknown-sources settings
        // screen for a result.
        ui.idle();
        // Allowing installs on that screen and returning through GameActivity.onActivityResult is
        // what lets DownloadUtils go on to queue the download. It acts on RESULT_CANCELED too, as
        // the tests show.
        allowInstallsOnSettingsScreen(screen, device);

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(DownloadUtils.GetCurrentDownloadID()));
        print("enqueued", request.getUri() + " \"" + request.getTitle() + "\" " + request.getMimeType() + " to " + request.getDestination());
        print("toast", ShadowToast.getTextOfLatestToast());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress is printed in kb, worked out as bytes / 1000. A total of 3,000,000 bytes
        // gives a max of 3000, and the loop steps through 1000, 2000 and 3000.
        request.setTotalSize(3_000_000);
        for (int bytes = 1_000_000; bytes <= 3_000_000; bytes += 1_000_000) {
            request.setBytesSoFar(bytes);
            // Each one-second idle lets the plug-in's recurring progress check read the new byte
            // count into the dialog.
            ui.idleFor(1, TimeUnit.SECONDS);
            print("progress", progress.getProgress() + " kb/" + progress.getMax() + " kb, dialog showing: " + progress.isShowing());
        }

        // Writes 3,000,000 zero bytes to the request's destination, so a file of the reported size
        // exists where the install will point.
        try (FileOutputStream apk = new FileOutputStream(request.getDestination().getPath())) {
            apk.write(new byte[3_000_000]);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        print("download", "done; the user has turned installs from unknown sources off again meanwhile");
        // With installs switched off again, the completion broadcast sends the user back to the
        // settings screen (MANAGE_UNKNOWN_APP_SOURCES_INSTALL) before any install starts.
        device.setCanRequestPackageInstalls(false);
        // The broadcast has to carry the plug-in's current download id, because the receiver
        // ignores completions for any other id.
        game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadUtils.GetCurrentDownloadID()));
        ui.idle();
        allowInstallsOnSettingsScreen(screen, device);
        // The settings intent was already taken off this queue inside
        // allowInstallsOnSettingsScreen, so what is read here is the install intent.
        Intent install = screen.getNextStartedActivity();
        print("install", install + " " + install.getData() + " read permission: "
                + ((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        DownloadUtils.UnRegisterReceiver(game);
    }

    // Android's unknown-sources settings screen: the user allows installs there and comes back
    private static void allowInstallsOnSettingsScreen(ShadowActivity screen, ShadowPackageManager device) {
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        // Robolectric also records an activity started for a result in the plain
        // started-activities queue. Popping that copy here leaves the queue holding only later
        // intents.
        screen.getNextStartedActivity();
        print("settings", settings.intent.getAction() + " " + settings.intent.getData() + ", request code " + settings.requestCode);
        device.setCanRequestPackageInstalls(true);
        // The result is delivered through the activity, so it passes through
        // GameActivity.onActivityResult with the settings request's own code.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    private static void print(String step, Object what) {
        System.out.println(step + ": " + what);
    }
}
