/*
 * Leads the user to the overlay-permission settings page: show puts up a FloatDialog whose
 * callback hands the intent from settingsIntent, together with the listener, to
 * BgStart.openSettings.
 */
package org.calvibex.common.bgstart.library.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norvera.videocall.ui.weight.FloatDialog;

import org.calvibex.common.bgstart.library.api.PermissionLisenter;
import org.calvibex.common.bgstart.library.api.ShowSource;

/**
 * Elsewhere, starting screens from the background needs the floating-window (overlay) permission.
 */
public class FloatSource implements ShowSource {

    public static Intent settingsIntent(Context context) {
        // The package: URI opens this app's own entry instead of the list of every app.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    @Override
    public void show(Activity act, PermissionLisenter lisenter) {
        new FloatDialog(act, () -> BgStart.getInstance().openSettings(act, settingsIntent(act), lisenter)).show();
    }
}
