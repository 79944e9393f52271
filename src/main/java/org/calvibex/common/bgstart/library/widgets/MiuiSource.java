/*
 * Same flow as the overlay source, but aimed at a vendor permission editor: show displays a
 * FloatDialog, and its callback has BgStart open the editor intent for this app with the listener.
 */
package org.calvibex.common.bgstart.library.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvera.videocall.ui.weight.FloatDialog;

import org.calvibex.common.bgstart.library.api.PermissionLisenter;
import org.calvibex.common.bgstart.library.api.ShowSource;
import org.calvibex.common.bgstart.library.impl.BgStart;

/**
 * On MIUI, background start and the floating window are granted in MIUI's permission editor.
 */
public class MiuiSource implements ShowSource {

    public static Intent settingsIntent(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The app to edit is named by its package in this extra, rather than in a data URI as the
        // overlay page does.
        intent.putExtra("extra_pkgname", context.getPackageName());
        return intent;
    }

    @Override
    public void show(Activity act, PermissionLisenter lisenter) {
        new FloatDialog(act, () -> BgStart.getInstance().openSettings(act, settingsIntent(act), lisenter)).show();
    }
}
