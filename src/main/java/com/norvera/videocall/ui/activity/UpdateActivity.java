/*
 * Checks a server for a newer build, offers to download it, and installs the downloaded package
 * only if it matches this app. checkUpdate fetches an UpdateBean, parses its nested upgrade JSON
 * and compares the version code with the installed one; the dialog from updateTip starts
 * downloadApk, whose success callback stores the file path in apkPath and calls installApp. On
 * Android O and later without install permission, installApp opens the unknown-sources settings
 * screen and returns, and onActivityResult then retries with the stored apkPath. Before the
 * installer is launched, isSignedLikeThisApp requires the same package name and the same set of
 * signing certificates.
 */
package com.norvera.videocall.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.norvera.videocall.bean.UpdateBean;
import com.norvera.videocall.okhttp.IDownloadListener;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.ui.activity.base.BaseActivity;
import com.norvera.videocall.ui.weight.UpdateDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Abstract, so the update flow is reached through subclasses that call checkUpdate.
 */
public abstract class UpdateActivity extends BaseActivity {
    private static final String TAG = "UpdateActivity";

    /**
     * Kept as a field because installApp may be interrupted by the settings screen, and
     * onActivityResult needs the path afterwards; it is set only by a successful download.
     */
    private String apkPath;
    /**
     * Request code (4096) that marks the return from the install-permission settings screen.
     */
    private final int installRc = 0x1000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only a RESULT_OK return with installRc retries the install; any other result leaves the
        // downloaded file uninstalled.
        if(resultCode == RESULT_OK && requestCode == installRc)
            installApp(apkPath);
    }

    /**
     * When isShowLoading is true, a spinner is shown and an up-to-date result is reported by
     * toast; when false, the check stays silent unless it finds an update or an error.
     */
    protected void checkUpdate(final boolean isShowLoading) {
        if(isShowLoading) showLoading("正在检查更新...");
        String url = "http://edu.example/appWd/api/videoApp/getVideoUpgrade";
        OkHttpUtil.doGet(url, UpdateBean.class, new IRequest<UpdateBean>() {
            @Override
            public void onSuccess(UpdateBean result) {
                if(isShowLoading) hideLoading();
                // A code of "0" means success; any other code shows the server's message.
                if ("0".equals(result.getCode())) {
                    try {
                        // The upgrade field is itself a JSON string, so it is parsed a second time
                        // into UpdateBean.Upgrade.
                        UpdateBean.Upgrade upgrade = new Gson().fromJson(result.getUpgrade(), UpdateBean.Upgrade.class);
                        int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        // The server sends the version code as a string; for example "12" against
                        // an installed 11 shows the prompt, while an equal value does not. A
                        // non-numeric value throws and ends in the catch below.
                        if (Integer.parseInt(upgrade.getVersionCode()) > versionCode)
                            updateTip(upgrade.getVersionDes(), upgrade.getDownloadUrl());
                        else if(isShowLoading) showToast("已是最新版本");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("更新失败");
                    }
                } else {
                    showToast(result.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                if(isShowLoading) hideLoading();
                showToast("网络不可用");
            }

            @Override
            public void onFailure(String errorMsg) {
                if(isShowLoading) hideLoading();
                // Any failure text containing "timeout" gets a generic retry message; other texts
                // are shown as they are.
                if(errorMsg.contains("timeout"))
                    showToast("网络异常，请稍后重试");
                else
                    showToast(errorMsg);
            }
        });
    }

    private void updateTip(String message, final String downloadUrl) {
        // The negative button has no listener and only closes the dialog; the positive button
        // starts the download.
        new AlertDialog.Builder(UpdateActivity.this).setTitle("新版本").setMessage(message).setNegativeButton("取消", null).setPositiveButton("立即更新", (dialog, which) -> downloadApk(downloadUrl)).show();
    }

    private void downloadApk(String downloadUrl) {
        // Final so the download callbacks can update and close the same progress dialog.
        final UpdateDialog updateDialog = new UpdateDialog(this);
        updateDialog.show();

        // Every download uses the same directory and the fixed name temp.apk, in this app's own
        // storage, so no other app can replace the file between the signature check and the install.
        String saveDir = getFilesDir() + "/OTTel/";
        if (!new File(saveDir).exists()) {
            new File(saveDir).mkdirs();
        }
        // Of the two progress callbacks, only the eight-argument one drives the dialog; the
        // three-argument one does nothing.
        OkHttpUtil.downloadFile(downloadUrl, saveDir, "temp.apk", new IDownloadListener() {
            @Override
            public void onDownloading(long totalLength, long currentLength, int percent) {

            }

            @Override
            public void onDownloading(long totalLength, long currentLength, int percent, int speed, int lastTime, String totalSizeText, String speedText, String lastTimeText) {
                updateDialog.setPercent(percent);
            }

            @Override
            public void onSuccess(String filePath) {
                Log.i(TAG, "onSuccess: 下载完成，path = " + filePath);
                updateDialog.dismiss();
                // Stored before installing so that a detour through the settings screen can still
                // find the file.
                apkPath = filePath;
                installApp(apkPath);
            }

            @Override
            public void onNetworkError() {
                updateDialog.dismiss();
                showToast("网络不可用");
            }

            @Override
            public void onFailure(String errorMsg) {
                updateDialog.dismiss();
                if(errorMsg.contains("timeout"))
                    showToast("网络异常，请稍后重试");
                else
                    showToast(errorMsg);
            }
        });
    }

    private void installApp(String apkPath) {
        // canRequestPackageInstalls exists only from Android O, so older versions skip straight to
        // the install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!getPackageManager().canRequestPackageInstalls()) {
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                // Returns here; the install continues in onActivityResult once the user comes back
                // with RESULT_OK.
                startActivityForResult(intent, installRc);
                return;
            }
        }
        try {
            // Checked before any intent is built, so a mismatched package is never handed to the
            // installer.
            if (!isSignedLikeThisApp(apkPath)) {
                Log.i(TAG, "installApp: apk包名或签名与当前应用不一致");
                showToast("安装失败");
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File file = new File(apkPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
                install.setDataAndType(contentUri,"application/vnd.android.package-archive");
            } else {
                install.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
            }
            // The installer starts only if some activity accepts the intent; otherwise nothing
            // happens and no message is shown.
            if(getPackageManager().queryIntentActivities(install, 0).size() > 0){//验证是否有接受 Intent 的应用
                startActivity(install);
            }
        } catch (Throwable e) {
            Log.i(TAG, "installApp: 安装apk发生异常");
            e.printStackTrace();
            showToast("安装失败");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the package name and signatures straight from the downloaded file; the result
            // is null if the file can't be parsed as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            Signature[] apkSignatures = archive.signatures;
            Signature[] ownSignatures = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Empty arrays are rejected, because two empty sets would otherwise compare equal.
            if (apkSignatures == null || apkSignatures.length == 0 || ownSignatures == null || ownSignatures.length == 0) return false;
            // Compared as sets, so order doesn't matter; for example, an APK signed only by A does
            // not match an app signed by A and B.
            return new HashSet<>(Arrays.asList(apkSignatures)).equals(new HashSet<>(Arrays.asList(ownSignatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns at once if notifications are enabled; otherwise a dialog offers to open this app's
     * details page in system settings.
     */
    private void checkNotificationEnable() {
        if(NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您的通知权限未开启，消息将无法及时接收")
                .setNegativeButton("取消",null)
                .setPositiveButton("立即开启",((dialog, which) -> {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(localIntent);
                })).show();
    }
}
