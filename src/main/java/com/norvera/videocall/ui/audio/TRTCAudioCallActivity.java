/*
 * Voice-call screen: the base incoming-call flow with the audio layout and no video views.
 */
package com.norvera.videocall.ui.audio;

import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.base.BaseCallActivity;

/**
 * Incoming voice call.
 */
public class TRTCAudioCallActivity extends BaseCallActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_audio_call;
    }
}
