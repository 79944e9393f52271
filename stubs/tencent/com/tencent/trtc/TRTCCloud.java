/* STAND-IN for the TRTC SDK's TRTCCloud (see com.tencent.standin.Cloud): rooms are routed by the
   stand-in cloud; the camera and remote pictures are plain placeholders in the video views. */
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.standin.Cloud;

public class TRTCCloud {
    private static TRTCCloud instance;
    private TRTCCloudListener listener = new TRTCCloudListener() { };
    private TRTCCloudDef.TRTCParams room;
    private boolean video, audio;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /**
     * The scene is ignored, and on success the cloud reports onEnterRoom(1) rather than the SDK's
     * elapsed milliseconds.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        int code = Cloud.enterRoom(params.sdkAppId, params.userId, params.userSig, params.roomId, listener);
        if (code != 0) {
            TRTCCloudListener l = listener;
            new Handler(Looper.getMainLooper()).post(() -> l.onEnterRoom(code));
            return;
        }
        room = params;
        publish();
    }

    /**
     * Unlike the SDK, no onExitRoom callback reaches the local listener.
     */
    public void exitRoom() {
        if (room != null) Cloud.exitRoom(room.roomId, room.userId);
        room = null;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        show(view, (frontCamera ? "前置" : "后置") + "摄像头", Color.rgb(0x2E, 0x7D, 0x32));
        video = true;
        publish();
    }

    public void stopLocalPreview() {
        video = false;
        publish();
    }

    public void startLocalAudio(int quality) {
        audio = true;
        publish();
    }

    public void stopLocalAudio() {
        audio = false;
        publish();
    }

    /**
     * Only a labelled placeholder is drawn, and the stream type is ignored.
     */
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        show(view, userId, Color.rgb(0x15, 0x65, 0xC0));
    }

    private void publish() {
        if (room != null) Cloud.publish(room.roomId, room.userId, video, audio);
    }

    private static void show(TXCloudVideoView view, String whose, int color) {
        view.removeAllViews();
        view.setBackgroundColor(color);
        TextView label = new TextView(view.getContext());
        label.setText(whose);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        view.addView(label);
    }
}
