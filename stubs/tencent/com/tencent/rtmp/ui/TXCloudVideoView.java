/* STAND-IN for the TRTC SDK's video view (see com.tencent.standin.Cloud): no media is rendered;
   the stand-in TRTCCloud shows a plain placeholder naming whose picture it stands for. */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
