/* STAND-IN for the TRTC SDK's TRTCCloudListener (see com.tencent.standin.Cloud). */
package com.tencent.trtc;

public abstract class TRTCCloudListener {
    /** result > 0: entered, in ms; < 0: the error code. */
    public void onEnterRoom(long result) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }
}
