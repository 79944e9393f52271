package org.calvibex.common.bgstart.library.api;

import android.app.Activity;

/**
 * Shows the request for the permission and leads to the page that grants it.
 */
public interface ShowSource {
    void show(Activity act, PermissionLisenter lisenter);
}
