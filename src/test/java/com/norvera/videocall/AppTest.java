package com.norvera.videocall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvera.backend.Backend;
import com.norvera.videocall.model.impl.TRTCCallingImpl;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.service.CallService;
import com.tencent.standin.Cloud;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/**
 * What every test shares: the stand-in backend (started once, its data restored before each
 * test), a fresh stand-in cloud, and waiting for the app's network answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PARENT = "13800138000";
    protected static final String STUDENT = "stu1001";
    protected static Backend backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start(Backend.readData());
        }
        JsonObject fresh = Backend.readData();
        for (String key : fresh.keySet()) backend.data.add(key, fresh.get(key));
        backend.lastRequest.clear();
        Cloud.reset();
        Cloud.createApp(fresh.get("appId").getAsInt(), fresh.get("secretKey").getAsString());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Constant.isCalling = false;
        Constant.isRequestBgPermission = false;
        CallService.isLogout = false;
    }

    @After
    public void endCalls() throws Exception {
        TRTCCallingImpl.sharedInstance(RuntimeEnvironment.getApplication()).logout(null);
        // Answers still on their way reach this test's screens, not the next test's.
        Field field = OkHttpUtil.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the backend's latest request to the path came encrypted. */
    protected static boolean sentEncrypted(String path) {
        return backend.lastRequest.get(path).getHandshake() != null;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The next activity the app starts: its class name, or its action for a system page. */
    protected static String nextStarted() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** The texts a person sees in a view tree. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The latest dialog on screen that shows the text; null if none. */
    protected static Dialog dialogShowing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
