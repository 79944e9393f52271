/*
 * Robolectric tests of the main screen for a logged-in parent, each storing PARENT through SPUtil
 * before the activity is built. They check three things: launching starts CallService unless the
 * intent carries fromCallService; the home and personal radio buttons and the ViewPager follow
 * each other both ways; and after the overlay-permission dialog and a return from settings, a
 * background-running dialog appears only once.
 */
package com.norvera.videocall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.norvera.videocall.AppTest;
import com.norvera.videocall.Constant;
import com.norvera.videocall.R;
import com.norvera.videocall.service.CallService;
import com.norvera.videocall.ui.activity.MainActivity;
import com.norvera.videocall.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MainTest extends AppTest {

    @Test
    public void mainStartsCallServiceAndSwitchesTabs() {
        SPUtil.saveUserId(PARENT);
        MainActivity activity = launch(MainActivity.class);
        // getNextStartedService takes the oldest service intent Robolectric recorded; a null here
        // would make getComponent() throw rather than fail the assert.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertTrue(((RadioButton) activity.findViewById(R.id.rbHome)).isChecked());
        activity.findViewById(R.id.rbPersonal).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Turning the pager directly must check the home button again, the opposite direction to
        // the click above.
        pager.setCurrentItem(0);
        assertTrue(((RadioButton) activity.findViewById(R.id.rbHome)).isChecked());
    }

    @Test
    public void openedByCallServiceDoesNotStartItAgain() {
        SPUtil.saveUserId(PARENT);
        launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fromCallService", true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void floatPermissionThenBackgroundRunningAskedOnce() {
        SPUtil.saveUserId(PARENT);
        // The controller is kept so the same activity can be paused and resumed below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog floatDialog = dialogShowing("为确保音视频通话正常进行，程序需要使用【悬浮窗】权限");
        floatDialog.findViewById(R.id.tvDo).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted());
        assertTrue(Constant.isRequestBgPermission);

        controller.pause().resume(); // back from the settings page
        // Runs main-looper tasks posted with up to 500 ms delay, so a dialog shown after resume
        // has time to appear.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog bgDialog = dialogShowing("为确保音视频通话正常进行，程序需要获得【后台运行】权限");
        bgDialog.findViewById(R.id.tvDo).performClick();
        assertFalse(bgDialog.isShowing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted());

        // The flag is set again as it was after the first click, so the missing dialog below shows
        // the question is not repeated even when the flag says a request was made.
        Constant.isRequestBgPermission = true;
        controller.pause().resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull("asked once", dialogShowing("为确保音视频通话正常进行，程序需要获得【后台运行】权限"));
    }
}
