package org.calvibex.common.bgstart.library.api;

/**
 * What a background-start permission request learns.
 */
public interface PermissionLisenter {
    void onGranted();

    void cancel();

    void onDenied();
}
