package com.norvera.videocall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The battery-optimisation whitelist, which keeps the call service alive in the background.
 */
public class BatteryPermissionUtil {

    public static boolean isHasWhiteList(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the system's request to ignore battery optimisations, unless already granted.
     */
    public static void requestWhiteList(Context context) {
        if (isHasWhiteList(context)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
