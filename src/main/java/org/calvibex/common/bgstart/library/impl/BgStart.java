package org.calvibex.common.bgstart.library.impl;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import org.calvibex.common.bgstart.library.api.PermissionLisenter;
import org.calvibex.common.bgstart.library.utils.Miui;
import org.calvibex.common.bgstart.library.widgets.MiuiSource;

/**
 * Starting screens from the background: the permission it needs, asking for it, and the start.
 */
public class BgStart {
    private static final String TAG = "BgStart";
    /** MIUI's app op for starting activities from the background. */
    private static final int OP_MIUI_BACKGROUND_START = 10021;
    private static final BgStart instance = new BgStart();

    public static BgStart getInstance() {
        return instance;
    }

    /**
     * The overlay permission, and on MIUI also its background-start op.
     */
    public boolean hasBgStartPermission(Context context) {
        if (!Settings.canDrawOverlays(context)) {
            return false;
        }
        if (!Miui.isMIUI()) {
            return true;
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_MIUI_BACKGROUND_START, Process.myUid(), context.getPackageName());
            return Integer.valueOf(AppOpsManager.MODE_ALLOWED).equals(mode);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * With showDialog the request is shown where the platform needs it (PermissionImpl), and
     * without it the settings page opens now.
     */
    public void requestStartPermisstion(Activity act, boolean showDialog, PermissionLisenter lisenter, String... platform) {
        if (showDialog) {
            new PermissionImpl(null).checkPermisstion(act, lisenter, platform);
        } else {
            openSettings(act, Miui.isMIUI() ? MiuiSource.settingsIntent(act) : FloatSource.settingsIntent(act), lisenter);
        }
    }

    /**
     * Opens the page that grants the permission; a device without that page denies it.
     */
    public void openSettings(Activity act, Intent intent, PermissionLisenter lisenter) {
        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openSettings: " + e.getMessage());
            if (lisenter != null) lisenter.onDenied();
        }
    }

    public void startActivity(Context context, Intent intent, String className) {
        Log.i(TAG, "startActivity: " + className);
        context.startActivity(intent);
    }
}
