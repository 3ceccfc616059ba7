/*
 * Reacts to DownloadManager broadcasts for the APK download that DownloadUtils started. When a
 * download completes, it turns the file into a Uri that suits the running Android version and
 * launches the package installer. When the user clicks the download notification, it opens the
 * system downloads list. On Android 8.0 and later, _installPackage first checks whether the app
 * may install packages; if not, it sends the held activity to the unknown-sources settings screen.
 * The actual install intent is built and fired in _installPackageInternal.
 */
package com.valvivio.sdk;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

    public DownloadReceiver(Activity activity) {
        _activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //下载完成
        if (intent.getAction() == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            // -1 is the fallback when the extra is missing. QueryDownloadedApk returns null for -1
            // without querying, so such a broadcast installs nothing.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // 下载失败或已删除时没有文件可装
            if (id == DownloadUtils.GetCurrentDownloadID() && null != DownloadUtils.QueryDownloadedApk(context, id)) {
                //6.0之前
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Before 6.0, the content Uri that DownloadManager gives for the finished
                    // download is handed straight to the installer.
                    Uri downloadFileUri = downManager.getUriForDownloadedFile(id);
                    _installPackage(context, installIntent, downloadFileUri);
                }
                //6.0
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    File downloadFile = DownloadUtils.QueryDownloadedApk(context, id);
                    Uri downloadFileUri = Uri.fromFile(downloadFile);
                    _installPackage(context, installIntent, downloadFileUri);
                }
                //7.0及以上
                else {
                    File downloadFile = DownloadUtils.QueryDownloadedApk(context, id);
                    Uri downloadFileUri = FileProvider.getUriForFile(context, "com.valvivio.sdk.fileprovider", downloadFile);
                    _installPackage(context, installIntent, downloadFileUri);
                }
            }
        }
        //点击通知栏了，查看已下载
        else if (intent.getAction() == DownloadManager.ACTION_NOTIFICATION_CLICKED) {
            // NEW_TASK is needed because the receiver's context need not be an activity.
            Intent viewDownloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            viewDownloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }
    }

    /**
     * Installs at once below 8.0. From 8.0, installing requires the per-app install-unknown-apps
     * permission, so the user is sent to its settings screen first.
     */
    private void _installPackage(Context context, Intent intent, Uri fileUri) {
        //判断是否是8.0,Android 8.0需要处理未知应用来源权限问题，否则直接安装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //先获取是否有安装未知来源应用的权限
            boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if (haveInstallPermission) {
                //有权限，开始安装应用程序
                _installPackageInternal(context, intent, fileUri);
            } else {
                //没有权限，跳转到未知来源安装权限设置界面
                Uri packageUri = Uri.parse("package:" + context.getPackageName());
                Intent startInstallIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                // The install is not retried here. The settings screen returns
                // MANAGE_UNKNOWN_APP_SOURCES_INSTALL to the held activity, and if that result is
                // forwarded to DownloadUtils.OnActivityResult, the completion broadcast is rebuilt
                // and onReceive runs again.
                _activity.startActivityForResult(startInstallIntent, DownloadUtils.MANAGE_UNKNOWN_APP_SOURCES_INSTALL);
            }
        } else {
            _installPackageInternal(context, intent, fileUri);
        }
    }

    private void _installPackageInternal(Context context, Intent intent, Uri fileUri) {
        //7.0及以上需要授予读取URI的权限
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // Data and type are set in one call because setData alone clears the type and setType
        // alone clears the data.
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Package-visible so DownloadUtils.OnActivityResult can read it. It receives the
     * settings-screen result and serves as the context when completion is replayed.
     */
    Activity _activity;
}
