/*
 * Decides whether to show a background-start permission prompt through a ShowSource. A null source
 * is filled in on the first check with a MIUI-specific or floating source and kept for later
 * calls. The prompt shows on Android 10 and above, or below that when the maker is oppo or matches
 * a given platform name.
 */
package org.calvibex.common.bgstart.library.impl;

import android.app.Activity;
import android.os.Build;

import org.calvibex.common.bgstart.library.api.PermissionLisenter;
import org.calvibex.common.bgstart.library.api.PermissionServer;
import org.calvibex.common.bgstart.library.api.ShowSource;
import org.calvibex.common.bgstart.library.utils.Miui;
import org.calvibex.common.bgstart.library.widgets.MiuiSource;

/**
 *     desc   : 权限实现类
 */
public class PermissionImpl implements PermissionServer {
    /**
     * Lowercased once at class load, so only lowercase platform names such as "vivo" can match.
     */
    private final static String MARK = Build.MANUFACTURER.toLowerCase();
    private ShowSource mSource;

    public PermissionImpl(ShowSource source) {
        mSource = source;
    }

    @Override
    public void checkPermisstion(Activity act, PermissionLisenter lisenter, String ...platform) {
        if(mSource == null){
            if(Miui.isMIUI()){
                mSource = new MiuiSource();
            }else{
                mSource = new FloatSource();
            }
        }
        boolean isListed = MARK.equals("oppo");
        if (platform != null && !isListed){
            for (String mark:platform){
                if(MARK.equals(mark)){
                    isListed = true;
                    break;
                }
            }
        }
        // Below Q with an unlisted maker, nothing is shown and the listener isn't called here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isListed){
            mSource.show(act, lisenter);
        }
    }

}
