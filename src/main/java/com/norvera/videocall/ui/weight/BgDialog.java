/*
 * Non-cancelable prompt asking for the background-run permission: a guide button opens
 * GuideActivity in its start mode, and the action button closes the dialog and hands control to
 * the caller's OnToDoListener.
 */
package com.norvera.videocall.ui.weight;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.GuideActivity;

public class BgDialog extends AlertDialog {
    private final Context context;
    private final OnToDoListener listener;

    public interface OnToDoListener {
        void toDo();
    }

    public BgDialog(Context context, OnToDoListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bg);
        setCancelable(false);
        TextView tvTip = findViewById(R.id.tvTip);
        TextView tvGuide = findViewById(R.id.tvGuide);
        TextView tvDo = findViewById(R.id.tvDo);
        tvTip.setText("为确保音视频通话正常进行，程序需要获得【后台运行】权限");
        // The stored context is cast to Activity on click, so it must be an Activity or the tap
        // throws ClassCastException.
        tvGuide.setOnClickListener(v -> GuideActivity.start((Activity) context, GuideActivity.TYPE_START));
        tvDo.setOnClickListener(v -> {
            dismiss();
            listener.toDo();
        });
    }
}
