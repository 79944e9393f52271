package com.norvera.videocall.model;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * One-to-one calls over the calling platform: signalling invitations and the media room.
 * This app answers calls from the school's student terminals; it makes none.
 */
public interface TRTCCalling {
    int TYPE_AUDIO_CALL = 1;
    int TYPE_VIDEO_CALL = 2;

    interface ActionCallBack {
        void onError(int code, String msg);

        void onSuccess();
    }

    void addDelegate(TRTCCallingDelegate delegate);

    void removeDelegate(TRTCCallingDelegate delegate);

    /**
     * Signs in to the signalling service and listens for invitations; callback may be null.
     */
    void login(int sdkAppId, String userId, String userSig, ActionCallBack callback);

    /**
     * Leaves any call and signs out.
     */
    void logout(ActionCallBack callback);

    /**
     * Answers the invitation and enters the call's room.
     */
    void accept();

    /**
     * Answers the invitation no.
     */
    void reject();

    /**
     * Leaves the call under way.
     */
    void hangup();

    void openCamera(boolean isFrontCamera, TXCloudVideoView txCloudVideoView);

    void startRemoteView(String userId, TXCloudVideoView txCloudVideoView);
}
