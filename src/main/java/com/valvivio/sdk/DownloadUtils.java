/*
 * Drives an in-app APK update through the system DownloadManager. StartDownloadAPK checks storage
 * permission (and, from 9.0, the install-unknown-apps permission), then enqueues the download,
 * shows a progress dialog and polls the download's state every second through a Handler. All state
 * is static and shared. downloadID ties the enqueued download to DownloadReceiver, which installs
 * the file when the completion broadcast arrives. The pending activity and path let
 * OnActivityResult resume a download after the user returns from settings. RegisterReceiver must
 * run before the download finishes for installation to follow.
 */
package com.valvivio.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

public class DownloadUtils {

    // 调用系统权限申请界面时，传入的请求码 请求写入外存的权限
    public static final int EXTERNAL_STORAGE_CODE = 1261;
    // 允许未知来源安装
    public static final int MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD = 1262;
    // 允许未知来源安装
    public static final int MANAGE_UNKNOWN_APP_SOURCES_INSTALL = 1263;
    // 存放当前下载的downloadID
    static long downloadID = 0L;
    // 下载完成广播接收器
    static DownloadReceiver _completeReceiver = null;
    // 进度条更新处理
    private static final Handler _handler = new ProgressHandler();
    // 查询下载进度Runnable
    private static final QueryRunnable _queryProgressRunnable = new QueryRunnable();
    // 进度条
    static ProgressDialog _progressDialog = null;
    // 去未知来源设置界面前请求的下载，返回后继续
    static Activity _pendingActivity = null;
    /**
     * Set together with _pendingActivity just before the settings screen opens. OnActivityResult
     * passes both back to StartDownloadAPK; neither is cleared afterwards.
     */
    static String _pendingApkPath = null;
    int Code_PERMISSION = 0;


    public static Handler GetHandler() {
        return _handler;
    }

    /**
     * Stays 0 until the first enqueue. DownloadReceiver compares each completion broadcast's ID to
     * this value, so only the latest download triggers an install.
     */
    public static long GetCurrentDownloadID() {
        return downloadID;
    }

    // 传入下载地址，开始下载APK
    public static void StartDownloadAPK(final Activity activity, final String apkpath) {
        //判断权限，如果是9.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // _requestPermission returns true only if the permission is already granted. Otherwise
            // it has shown a request or rationale dialog and the download does not start; no code
            // in this class resumes it after a storage grant.
            if (_requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_STORAGE_CODE)) {
                // From 9.0, the install-unknown-apps permission is checked before downloading.
                // Without it, the user is asked first and the download waits for OnActivityResult.
                if (activity.getPackageManager().canRequestPackageInstalls()) {
                    _innerStartDownloadAPK(activity, apkpath);
                } else {
                    new AlertDialog.Builder(activity).setTitle("权限申请")
                            .setMessage("亲，没有权限无法更新，请把权限赐予我吧！").setPositiveButton("赏给你", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Remembered so OnActivityResult can rerun StartDownloadAPK
                                    // with the same arguments once settings returns
                                    // MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD.
                                    _pendingActivity = activity;
                                    _pendingApkPath = apkpath;
                                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                    activity.startActivityForResult(intent, MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD);
                                }
                            }).setNegativeButton("就不给", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
            }
        }
        //判断权限，如果是6.0到8.1
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This branch requests storage with code 0, unlike EXTERNAL_STORAGE_CODE on 9.0 and
            // later.
            if (_requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
                _innerStartDownloadAPK(activity, apkpath);
            }
        }
        //其他，低于6.0的直接执行
        else {
            _innerStartDownloadAPK(activity, apkpath);
        }
    }


    // 供StartDownloadAPK请求权限后之间执行的程序
    private static void _innerStartDownloadAPK(Activity activity, String apkpath) {
        // If the system download provider is disabled, the URL is opened with ACTION_VIEW by
        // whichever app handles it. No progress dialog, polling or install handling follows.
        boolean downloadEnable = CheckDownloadManagerEnable(activity);
        if (downloadEnable) {
            _downloadAPK(activity, apkpath);
        } else {
            final Uri uri = Uri.parse(apkpath);
            final Intent it = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(it);
        }
    }

    // 检查DownloadManager管理器是否处于手机中启动状态,如果进程状态为disabled, disabledUser, disabledUntilUsed三种中的一种即为不可用
    public static boolean CheckDownloadManagerEnable(Context context) {
        try {
            // Reads the enabled state of the system downloads provider. DEFAULT and ENABLED count
            // as usable. A missing package makes the call throw, which the catch treats as
            // unusable.
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    // 供下载完成广播使用，查询已下载完成的APK文件
    public static File QueryDownloadedApk(Context context, long downloadApkId) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadApkId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadApkId);
            // Filtering by STATUS_SUCCESSFUL means a failed, running or removed download yields no
            // row and so null. DownloadReceiver relies on that null to skip installation.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();
            }
        }

        return targetApkFile;
    }

    // 供StartDownloadAPK调用
    private static boolean _requestPermission(final Activity mActivity, final String permission, final int code) {
        if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier denial. An explanation dialog is shown first, and only
            // its positive button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    permission)) {
                new AlertDialog.Builder(mActivity).setTitle("权限申请")
                        .setMessage("亲，没有权限无法更新，请把权限赐予我吧！").setPositiveButton("赏给你", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(mActivity, new String[]{permission}, code);
                            }
                        }).setNegativeButton("就不给", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(mActivity, new String[]{permission}, code);
            }
            // Returns false even while a request is in flight; the grant arrives later through the
            // activity's permission callback.
            return false;
        }
        return true;
    }

    // 供_innerStartDownloadAPK调用
    private static void _downloadAPK(Activity activity, String apkPath) {
        // Enqueues the APK with a notification titled by the app name, over mobile or Wi-Fi but
        // not while roaming. It then replaces any old progress dialog with a new one and starts
        // polling.
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkPath));
        request.setTitle(GetAppName(activity));       //设置下载中通知栏提示的标题
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);    //允许移动网络和WiFi下载
        request.setAllowedOverRoaming(false);         // 不允许漫游转网络进行更新
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);    //下载中和下载完成后都显示通知
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, GetAppName(activity) + ".apk");                //设置下载的路径

        try {
            // Stored before the dialog and polling start, because both the poll and
            // DownloadReceiver look the download up by this ID.
            downloadID = downloadManager.enqueue(request);
            Toast.makeText(activity, GetAppName(activity) + "开始下载", Toast.LENGTH_LONG).show();

            // Only one dialog reference is kept, so a dialog left from an earlier download is
            // dismissed before it is replaced.
            if (null != _progressDialog) {
                _progressDialog.dismiss();
                _progressDialog = null;
            }

            _progressDialog = new ProgressDialog(activity);
            _progressDialog.setTitle(GetAppName(activity));
            _progressDialog.setMessage("正在下载请稍后：");
            _progressDialog.setCancelable(false);

            _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _progressDialog.setIndeterminate(false);
            _progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
            // Max and progress are in kilobytes. Max stays 0 until a poll reports a known size.
            _progressDialog.setMax(0);
            _progressDialog.setProgress(0);
            _progressDialog.show();

            _startQuery(activity);
        } catch (Exception e) {
            // Any failure from enqueue onward is only logged, so the dialog and polling may not
            // start.
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a new receiver bound to this activity, listening for both completion and
     * notification clicks. The previous reference is overwritten, so UnRegisterReceiver only
     * removes the latest receiver.
     */
    public static void RegisterReceiver(Activity activity) {
        _completeReceiver = new DownloadReceiver(activity);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        activity.registerReceiver(_completeReceiver, filter);
    }

    public static void UnRegisterReceiver(Activity activity) {
        activity.unregisterReceiver(_completeReceiver);
    }

    // 获取应用名称
    public static String GetAppName(Context context) {
        // Reads the application label through its resource ID. Returns null when the package
        // lookup fails.
        String appname = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRid = packageInfo.applicationInfo.labelRes;
            appname = context.getResources().getString(labelRid);// 获得应用程序的名称
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appname;
    }

    private static void _startQuery(Activity activity) {
        // No polling starts before anything has been enqueued, that is, while downloadID is still
        // 0.
        if (0 != downloadID) {
            // The runnable keeps the activity it polls with. _stopQuery clears it back to null,
            // which ends the polling loop.
            _queryProgressRunnable.ResetActivity(activity);
            _handler.post(_queryProgressRunnable);
        }
    }

    private static void queryState(Activity activity) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looks up the current download's row, then either reports failure or sends a progress
        // message to ProgressHandler.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));

        if (null == cursor) {
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
            _stopQuery();
            _progressDialog.dismiss();
        } else if (!cursor.moveToFirst() || DownloadManager.STATUS_FAILED == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
            _stopQuery();
            _progressDialog.dismiss();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            int downloadSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            boolean successful = DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            Message message = Message.obtain();

            // 总大小未知时，下载成功即以已下载大小为总大小
            if (totalBytes > 0 || successful) {
                // 1001 is the code ProgressHandler checks for.
                message.what = 1001;
                message.arg1 = downloadSoFar;
                message.arg2 = successful ? downloadSoFar : totalBytes;
                _handler.sendMessage(message);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * Runs on the Handler's thread and updates the shared progress dialog from each 1001 message.
     * It stops polling once the download looks complete.
     */
    private static class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1001) {
                // 更新进度条
                if (null == _progressDialog) {
                    return;
                }

                // Converts bytes to kilobytes by integer division. For example, arg1=2500000 and
                // arg2=5000000 show 2500 of 5000 kb.
                DownloadUtils._progressDialog.setMax(msg.arg2 / 1000);
                DownloadUtils._progressDialog.setProgress(msg.arg1 / 1000);

                // 判断是否下载完成，完成就关闭进度条
                if (msg.arg1 >= msg.arg2) {
                    DownloadUtils._stopQuery();
                    DownloadUtils._progressDialog.dismiss();
                }
            }
        }
    }

    private static void _stopQuery() {
        // A run that reaches this through queryState still posts one more run afterwards, but that
        // run finds the activity null and stops.
        _handler.removeCallbacks(_queryProgressRunnable);
        _queryProgressRunnable.ResetActivity(null);
    }

    private static class QueryRunnable implements Runnable {

        public void ResetActivity(Activity activity) {
            _activity = activity;
        }

        @Override
        public void run() {
            if (null != _activity) {
                DownloadUtils.queryState(_activity);
                // Each run queries once and schedules the next run 1000 ms later, so polling
                // continues while an activity is set.
                DownloadUtils._handler.postDelayed(DownloadUtils._queryProgressRunnable, 1000);
            }
        }

        private Activity _activity = null;
    }

    // 从未知来源设置界面返回：已允许安装时，继续下载或安装
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes a download that waited for the install-unknown-apps permission, but only if the
        // permission is now granted.
        if (requestCode == MANAGE_UNKNOWN_APP_SOURCES_DOWNLOAD && null != _pendingActivity
                && _pendingActivity.getPackageManager().canRequestPackageInstalls()) {
            StartDownloadAPK(_pendingActivity, _pendingApkPath);
        } else if (requestCode == MANAGE_UNKNOWN_APP_SOURCES_INSTALL && null != _completeReceiver
                && _completeReceiver._activity.getPackageManager().canRequestPackageInstalls()) {
            // Replays the completion broadcast by hand with the stored downloadID, so
            // DownloadReceiver retries the install now that the permission is granted.
            Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadID);
            _completeReceiver.onReceive(_completeReceiver._activity, intent);
        }
    }
}
