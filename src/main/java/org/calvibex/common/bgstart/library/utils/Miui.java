package org.calvibex.common.bgstart.library.utils;

import android.os.Build;

public class Miui {
    /**
     * MIUI is what Xiaomi's phones (Xiaomi and Redmi brands) run.
     */
    public static boolean isMIUI() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
