/*
 * Robolectric tests of the About screen's upgrade flow against the backend's version record, which
 * tests edit to serve another APK or the installed version code. Setup gives the app's own package
 * the signature from target/backend/server.crt and lets it request installs, so a downloaded APK
 * signed with that certificate counts as the same app. checkAndDownload walks the shared path from
 * the update dot through the description dialog to the download dialog; each test then checks the
 * install, the refusal or the up-to-date toast.
 */
package com.norvera.videocall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvera.videocall.AppTest;
import com.norvera.videocall.ArchiveSignatures;
import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.AboutActivity;
import com.norvera.videocall.ui.weight.UpdateDialog;
import com.norvera.videocall.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** About: the version, the update check, the download and the install check. */
@Config(shadows = ArchiveSignatures.class)
public class UpdateTest extends AppTest {
    private PackageManager packageManager;

    @Before
    public void signLikeTheServersApk() throws Exception {
        SPUtil.saveUserId(PARENT);
        packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The mutable PackageInfo is the installed record itself, so changing its signatures
        // changes what the app reads for its own package.
        PackageInfo own = shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        own.signatures = new Signature[]{new Signature(Files.readAllBytes(Path.of("target/backend/server.crt")))};
        // Makes canRequestPackageInstalls return true, so an install check on that permission
        // passes.
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
    }

    private AboutActivity checkAndDownload() {
        AboutActivity about = launch(AboutActivity.class);
        // The update dot appears once the check made at launch has found a newer version.
        waitFor(() -> about.findViewById(R.id.viewUpdateTip).getVisibility() == View.VISIBLE);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        about.findViewById(R.id.llVersion).performClick();
        waitFor(() -> dialogShowing("1. 来电界面显示更清晰\n2. 修复已知问题") != null);
        ((AlertDialog) dialogShowing("1. 来电界面显示更清晰\n2. 修复已知问题")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the dialog opened by the confirm click is shown before
        // the check.
        idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateDialog));
        return about;
    }

    @Test
    public void newerVersionDownloadsAndInstallsTheSameApp() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Registers an installer activity that handles ACTION_VIEW on content: URIs of the APK
        // type, so the app's install intent resolves to an activity.
        shadowOf(packageManager).addActivityIfNotPresent(installer);
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addDataScheme("content");
        apk.addDataType("application/vnd.android.package-archive");
        shadowOf(packageManager).addIntentFilterForActivity(installer, apk);
        checkAndDownload();
        assertEquals(Intent.ACTION_VIEW, nextStarted());
        assertTrue("kept where no other app writes", new File(RuntimeEnvironment.getApplication().getFilesDir(), "OTTel/temp.apk").isFile());
        assertNull("download dialog closed", dialogShowing("正在下载新版本"));
    }

    @Test
    public void otherPackageIsNotInstalled() {
        // Points the download at other-2.apk, an APK the install check must reject, so a failure
        // toast is shown and no activity starts.
        backend.data.getAsJsonObject("version").addProperty("apk", "other-2.apk");
        checkAndDownload();
        waitFor(() -> "安装失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sameVersionIsAlreadyLatest() {
        // A versionCode of 1 is expected to match the installed app, so the check reports it is
        // already the latest and the dot stays hidden.
        backend.data.getAsJsonObject("version").addProperty("versionCode", "1");
        AboutActivity about = launch(AboutActivity.class);
        about.findViewById(R.id.llVersion).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, about.findViewById(R.id.viewUpdateTip).getVisibility());
    }
}
