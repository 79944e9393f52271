package org.calvibex.common.bgstart.library.api;

import android.app.Activity;

public interface PermissionServer {
    /**
     * Shows the request where the platform needs it; platform lists extra manufacturer marks.
     */
    void checkPermisstion(Activity act, PermissionLisenter lisenter, String... platform);
}
