/*
 * Covers the logout path from AboutActivity to the confirmed logout request. confirmLogout saves
 * the user, follows the about screen's logout entry to LogoutActivity, confirms the dialog and
 * idles, leaving the backend's answer to decide the outcome. A successful logout leaves the
 * calling platform, clears the stored user, sets CallService.isLogout and finishes the open
 * screens. A refused logout shows the backend message in a toast and keeps everything as it was.
 */
package com.norvera.videocall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;

import com.norvera.videocall.AppTest;
import com.norvera.videocall.R;
import com.norvera.videocall.model.impl.TRTCCallingImpl;
import com.norvera.videocall.service.CallService;
import com.norvera.videocall.ui.activity.AboutActivity;
import com.norvera.videocall.ui.activity.LoginActivity;
import com.norvera.videocall.ui.activity.LogoutActivity;
import com.norvera.videocall.ui.activity.MainActivity;
import com.norvera.videocall.util.SPUtil;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.standin.Cloud;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LogoutTest extends AppTest {

    private LogoutActivity confirmLogout(String user) {
        SPUtil.saveUserId(user);
        AboutActivity about = launch(AboutActivity.class);
        about.findViewById(R.id.llLogout).performClick();
        assertEquals(LogoutActivity.class.getName(), nextStarted());
        // Launched by hand, because the started intent is only recorded and not run.
        LogoutActivity logout = launch(LogoutActivity.class);
        logout.findViewById(R.id.btnLogout).performClick();
        Dialog confirm = dialogShowing("确定注销吗？");
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return logout;
    }

    @Test
    public void logoutClosesEveryScreenAndOpensLogin() {
        int appId = backend.data.get("appId").getAsInt();
        // Logs in to the calling platform with a user signature made from the backend's app id and
        // secret, so logout has a session to end.
        TRTCCallingImpl.sharedInstance(RuntimeEnvironment.getApplication())
                .login(appId, PARENT, Cloud.genUserSig(appId, backend.data.get("secretKey").getAsString(), PARENT), null);
        idle();
        assertEquals(PARENT, V2TIMManager.getInstance().getLoginUser());
        // An open MainActivity, which the logout must finish too.
        MainActivity main = launch(MainActivity.class);
        LogoutActivity logout = confirmLogout(PARENT);
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertTrue("phone sent encrypted", sentEncrypted("/app/api/videoApp/appLogout"));
        assertNull("logged out of the calling platform", V2TIMManager.getInstance().getLoginUser());
        assertEquals("", SPUtil.readUserId());
        assertTrue(CallService.isLogout);
        assertTrue(main.isFinishing());
        assertTrue(logout.isFinishing());
    }

    @Test
    public void refusedLogoutToastsAndStays() {
        LogoutActivity logout = confirmLogout("13700137000");
        waitFor(() -> "该手机号未登记，请联系学校".equals(ShadowToast.getTextOfLatestToast()));
        // The stored user survives a refused logout.
        assertEquals("13700137000", SPUtil.readUserId());
        assertTrue(!logout.isFinishing());
    }
}
