/*
 * Non-cancelable prompt for overlay-related permissions whose wording depends on the device brand.
 * The guide button opens GuideActivity in its float mode, and the action button sets a shared
 * request flag, dismisses, and calls the caller's OnToDoListener.
 */
package com.norvera.videocall.ui.weight;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvera.videocall.Constant;
import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.GuideActivity;

public class FloatDialog extends AlertDialog {
    private final Context context;
    private final OnToDoListener listener;

    public interface OnToDoListener {
        void toDo();
    }

    public FloatDialog(Context context, OnToDoListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_float);
        setCancelable(false);
        TextView tvTip = findViewById(R.id.tvTip);
        TextView tvGuide = findViewById(R.id.tvGuide);
        TextView tvDo = findViewById(R.id.tvDo);
        String systemName = Build.BRAND.toLowerCase();
        // Build.BRAND is lowercased before comparing, so any capitalization of the three listed
        // brands picks the longer text naming three permissions; every other brand, or an empty
        // one, gets the text naming only the floating-window permission.
        String tipStr = !TextUtils.isEmpty(systemName) && (systemName.equals("vivo") || systemName.equals("xiaomi") || systemName.equals("redmi")) ? "为确保音视频通话正常进行，程序需要使用【后台弹出界面】、【悬浮窗】和【锁屏显示】权限" : "为确保音视频通话正常进行，程序需要使用【悬浮窗】权限";
        tvTip.setText(tipStr);
        // The context must be an Activity.
        tvGuide.setOnClickListener(v -> GuideActivity.start((Activity) context, GuideActivity.TYPE_FLOAT));
        tvDo.setOnClickListener(v -> {
            Constant.isRequestBgPermission = true;
            dismiss();
            listener.toDo();
        });
    }

}
