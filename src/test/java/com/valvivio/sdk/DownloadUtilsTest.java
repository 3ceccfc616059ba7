/*
 * Drives DownloadUtils's APK update flow on a Robolectric activity and checks each branch by its
 * visible effects: the queued DownloadManager request, toasts, the progress dialog, permission
 * requests, settings screens and started activities. setUp rebuilds the device for every test: it
 * clears static plug-in state, installs the downloads provider, allows unknown-source installs and
 * storage, and queues one dummy download. Each test finds the plug-in's request through
 * GetCurrentDownloadID and moves the download with the shadow request's setters. It then idles the
 * main looper so that the posted polling, dialog clicks and broadcasts actually run.
 * Settings-screen returns are fed straight into OnActivityResult with RESULT_CANCELED.
 */
package com.valvivio.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceShadow.class)
public class DownloadUtilsTest {

    private static final String URL = "http://localhost:8000/gun.apk";
    private static final String APK = "application/vnd.android.package-archive";

    private Activity activity;
    private DownloadManager downloads;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // the plug-in and FileProvider keep their state for the process; each test is a new one
        DownloadUtils._progressDialog = null;
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        PackageInfo downloadService = new PackageInfo();
        downloadService.packageName = "com.android.providers.downloads";
        shadowOf(activity.getPackageManager()).installPackage(downloadService);
        // The default device allows unknown-source installs, so StartDownloadAPK goes straight to
        // queuing. Tests that want the settings path switch this off themselves.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = activity.getSystemService(DownloadManager.class);
        // Robolectric numbers downloads from 0, which the code takes for "none"
        downloads.enqueue(new DownloadManager.Request(Uri.parse(URL)));
    }

    @Test
    public void startDownloadEnqueuesTheApkAndShowsProgress() {
        // In the expected request, the title "Gun" and the file name Gun.apk are fixed, and the
        // file goes to the app's external Downloads directory, not to a name taken from the URL.
        DownloadUtils.StartDownloadAPK(activity, URL);

        ShadowDownloadManager.ShadowRequest request = currentRequest();
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals("Gun", request.getTitle());
        assertEquals(APK, request.getMimeType());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Gun.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertEquals("Gun开始下载", ShadowToast.getTextOfLatestToast());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void progressFollowsTheDownloadEachSecondUntilAllBytesAreIn() {
        DownloadUtils.StartDownloadAPK(activity, URL);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog shows kilobytes, worked out as bytes / 1000. So 2,000,000 of 5,000,000 bytes
        // is expected to read as 2000 of 5000.
        currentRequest().setTotalSize(5_000_000);
        currentRequest().setBytesSoFar(2_000_000);
        shadowOf(getMainLooper()).idle();
        assertEquals(2000, dialog.getProgress());
        assertEquals(5000, dialog.getMax());

        // Once the bytes so far equal the total, polling stops and the dialog closes.
        currentRequest().setBytesSoFar(5_000_000);
        assertPollingEnded();
        assertEquals(5000, dialog.getProgress());

        // The second download never sets a total size, so only STATUS_SUCCESSFUL can end its
        // polling. The progress still reads 3000 from the 3,000,000 bytes so far.
        DownloadUtils.StartDownloadAPK(activity, URL);
        currentRequest().setBytesSoFar(3_000_000);
        currentRequest().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertPollingEnded();
        assertEquals("total size unknown", 3000, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    @Test
    public void aDownloadThatFailsOrIsGoneIsToldAsFailedOnce() {
        // The count of 4 below comes from each of the two starts showing its own start toast, plus
        // one failure toast per download. This shows that a failure is reported just once and not
        // on every poll.
        DownloadUtils.StartDownloadAPK(activity, URL);
        currentRequest().setStatus(DownloadManager.STATUS_FAILED);
        assertPollingEnded();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

        DownloadUtils.StartDownloadAPK(activity, URL);
        // Removing the download makes the query find no row, and that is expected to be handled
        // the same way as STATUS_FAILED.
        downloads.remove(DownloadUtils.GetCurrentDownloadID());
        assertPollingEnded();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void missingPermissionIsAskedForAndNothingStarts() {
        // With storage denied and no rationale needed, the system permission request is made at
        // once and no explanatory dialog appears.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadUtils.StartDownloadAPK(activity, URL);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(DownloadUtils.EXTERNAL_STORAGE_CODE, asked.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // When a rationale is due, the plug-in shows its own dialog first. That is why the last
        // permission request is still the old one until the positive button is clicked.
        DownloadUtils.StartDownloadAPK(activity, URL);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        clickPositive("权限申请");
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        // The only request counted is the dummy from setUp, so no download was queued while
        // permission was missing.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void unknownSourcesNotAllowedOpensTheirSettingsAndGoesOnOnceAllowed() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        DownloadUtils.StartDownloadAPK(activity, URL);
        // Tapping the dialog's positive button opens the unknown-sources settings screen with the
        // download request code.
        clickPositive("权限申请");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertUnknownSourcesSettings(settings, DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD);

        // The user came back without allowing installs, so nothing is queued and the count stays
        // at the dummy's 1.
        DownloadUtils.OnActivityResult(DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Installs are allowed now, but a result carrying another request code is ignored, which
        // shows the code is matched before anything resumes.
        DownloadUtils.OnActivityResult(DownloadUtils.EXTERNAL_STORAGE_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The same RESULT_CANCELED with the right code now queues the download. This means the
        // plug-in goes by the install permission's current state, not by the result code.
        DownloadUtils.OnActivityResult(DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD, Activity.RESULT_CANCELED, null);
        assertEquals(Uri.parse(URL), currentRequest().getUri());
    }

    @Test
    public void disabledDownloadManagerOpensTheUrl() {
        // If the downloads provider is disabled, the URL is handed to a viewer instead, and
        // nothing beyond the dummy is queued.
        activity.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        DownloadUtils.StartDownloadAPK(activity, URL);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void finishedDownloadIsInstalledUntilTheReceiverIsUnregistered() {
        DownloadUtils.RegisterReceiver(activity);
        DownloadUtils.StartDownloadAPK(activity, URL);
        currentRequest().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcastComplete(DownloadUtils.GetCurrentDownloadID());

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install goes through the FileProvider content URI for Gun.apk, and the flag asserted
        // below grants the installer read access to it.
        assertEquals(Uri.parse("content://com.valvivio.sdk.fileprovider/download/Gun.apk"), install.getData());
        assertEquals(APK, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A completion for any id other than the current download's is ignored.
        broadcastComplete(DownloadUtils.GetCurrentDownloadID() + 1);
        assertNull("another download's id", shadowOf(activity).getNextStartedActivity());
        // When the completed download's row is gone, no install is started.
        downloads.remove(DownloadUtils.GetCurrentDownloadID());
        broadcastComplete(DownloadUtils.GetCurrentDownloadID());
        assertNull("download gone", shadowOf(activity).getNextStartedActivity());
        DownloadUtils.UnRegisterReceiver(activity);
        broadcastComplete(DownloadUtils.GetCurrentDownloadID());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installNotAllowedOpensUnknownSourcesSettingsAndInstallsOnceAllowed() {
        DownloadUtils.RegisterReceiver(activity);
        DownloadUtils.StartDownloadAPK(activity, URL);
        currentRequest().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Installs are switched off after the download finishes, so completion opens the
        // unknown-sources settings with the install request code instead of installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        broadcastComplete(DownloadUtils.GetCurrentDownloadID());
        assertUnknownSourcesSettings(shadowOf(activity).getNextStartedActivityForResult(),
                DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_INSTALL);

        // Coming back while installs are still not allowed starts nothing. Only a return after
        // they are allowed starts the install.
        DownloadUtils.OnActivityResult(DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_INSTALL, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadUtils.OnActivityResult(DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_INSTALL, Activity.RESULT_CANCELED, null);
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getType());
        DownloadUtils.UnRegisterReceiver(activity);
    }

    @Test
    public void aClickOnTheDownloadsNotificationOpensTheDownloadsView() {
        DownloadUtils.RegisterReceiver(activity);
        // The same receiver also handles notification clicks by opening the system downloads view.
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        DownloadUtils.UnRegisterReceiver(activity);
    }

    private ShadowDownloadManager.ShadowRequest currentRequest() {
        return shadowOf(shadowOf(downloads).getRequest(DownloadUtils.GetCurrentDownloadID()));
    }

    /**
     * Two seconds covers at least one more run of the once-a-second check. A zero next-task time
     * means nothing is left scheduled on the main looper, so polling did not re-post itself.
     */
    private void assertPollingEnded() {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertTrue("polling stopped", shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    /**
     * Checks the title first, so that a click on the wrong dialog fails loudly. Idling afterwards
     * lets any work posted by the click run before the next assertion.
     */
    private void clickPositive(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void assertUnknownSourcesSettings(ShadowActivity.IntentForResult settings, int requestCode) {
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        assertEquals(requestCode, settings.requestCode);
        // Robolectric also records an activity started for a result in the plain
        // started-activities queue. Popping it here keeps later getNextStartedActivity checks from
        // seeing the settings intent.
        shadowOf(activity).getNextStartedActivity();
    }

    private void broadcastComplete(long id) {
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Robolectric delivers registered receivers' broadcasts through the main looper, so the idle
     * is what runs the plug-in's receiver.
     */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }
}
