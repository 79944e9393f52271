/* STAND-IN for the IM SDK's V2TIMManager (see com.tencent.standin.Cloud): one user at a time. */
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.standin.Cloud;

public class V2TIMManager {
    private static final V2TIMManager instance = new V2TIMManager();
    private static final V2TIMSignalingManager signalingManager = new V2TIMSignalingManager();
    private int sdkAppId;
    private String loginUser;

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return signalingManager;
    }

    /**
     * The context and config are ignored and this always returns true, whereas the SDK's own
     * initialisation can return false.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        sdkAppId = sdkAppID;
        return true;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (loginUser != null && !loginUser.equals(userID)) Cloud.logout(loginUser);
        int code = Cloud.login(sdkAppId, userID, userSig, signalingManager.listeners);
        loginUser = code == 0 ? userID : null;
        deliver(callback, code);
    }

    public void logout(V2TIMCallback callback) {
        if (loginUser == null) {
            deliver(callback, Cloud.ERR_NOT_LOGGED_IN);
            return;
        }
        Cloud.logout(loginUser);
        loginUser = null;
        deliver(callback, 0);
    }

    public String getLoginUser() {
        return loginUser;
    }

    /** Callbacks come on the main thread, as the SDK's do. */
    static void deliver(V2TIMCallback callback, int code) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The error description here only repeats the code, unlike the SDK's descriptive
            // messages.
            if (code == 0) callback.onSuccess();
            else callback.onError(code, "error " + code);
        });
    }
}
