/*
 * Video-call screen that adds two video views to the base incoming-call flow. The local camera
 * starts on accept, and the remote view swaps places with the caller's photo block as the caller's
 * video comes and goes.
 */
package com.norvera.videocall.ui.video;

import android.view.View;

import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.base.BaseCallActivity;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Incoming video call: after accept, the caller's video fills the screen and the local camera
 * shows in the corner.
 */
public class TRTCVideoCallActivity extends BaseCallActivity {
    private TXCloudVideoView videoRemote;
    private TXCloudVideoView videoLocal;
    private View llCaller;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_call;
    }

    @Override
    protected void initView() {
        super.initView();
        videoRemote = findViewById(R.id.videoRemote);
        videoLocal = findViewById(R.id.videoLocal);
        llCaller = findViewById(R.id.llCaller);
    }

    @Override
    protected void onAccepted() {
        videoLocal.setVisibility(View.VISIBLE);
        // true selects the front camera.
        mTRTCCalling.openCamera(true, videoLocal);
    }

    @Override
    protected void onUserVideoAvailable(String userId, boolean available) {
        videoRemote.setVisibility(available ? View.VISIBLE : View.GONE);
        llCaller.setVisibility(available ? View.GONE : View.VISIBLE);
        // Rendering starts only when video arrives; when video is lost, the view is only hidden.
        if (available) {
            mTRTCCalling.startRemoteView(userId, videoRemote);
        }
    }
}
