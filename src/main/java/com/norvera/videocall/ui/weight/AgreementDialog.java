/*
 * Shows a non-cancelable consent dialog whose text carries two tappable titles, each opening its
 * own screen, and whose two buttons report the user's choice through OnClickListener. The
 * constructor stores the callback and turns off cancel. onCreate inflates the layout, builds the
 * linked text through setAgreement, and wires both buttons, each of which calls the callback first
 * and then dismisses.
 */
package com.norvera.videocall.ui.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.PrivacyActivity;
import com.norvera.videocall.ui.activity.UserAgreementActivity;

public class AgreementDialog extends AlertDialog {
    private final OnClickListener listener;

    public AgreementDialog(Context context, OnClickListener listener) {
        super(context);
        this.listener = listener;
        // With cancel off, back presses and outside taps do not close the dialog, so the agree and
        // refuse buttons are the in-dialog way out.
        setCancelable(false);
    }

    public interface OnClickListener {
        void onAgree();

        void onRefuse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        TextView tvAgreement = findViewById(R.id.tvAgreement);
        // Each view lookup is null-checked, so a layout lacking one of these ids just skips that
        // part instead of crashing.
        if (tvAgreement != null) {
            setAgreement(tvAgreement);
        }

        TextView tvRefuse = findViewById(R.id.tvRefuse);
        if (tvRefuse != null) {
            tvRefuse.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onRefuse();
                    dismiss();
                }
            });
        }

        TextView tvAgree = findViewById(R.id.tvAgree);
        if (tvAgree != null) {
            tvAgree.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAgree();
                    dismiss();
                }
            });
        }
    }

    private void setAgreement(TextView tvAgreement) {
        // Span offsets below are char indices into this exact string: 21 to 27 covers the first
        // bracketed title with its brackets (six chars) and 28 to 34 the second, so any edit to
        // the text must move them too.
        SpannableString ss = new SpannableString("欢迎使用智慧平安校园实时音视频，我们将通过《隐私条例》和《用户协议》帮助您了解我们收集、使用、存储个人信息的情况，此外您还可以了解到您所享有的相关权利和实现途径，如您同意请点击下方按钮开始接受我们的服务");
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#436EF3"));
                ds.setUnderlineText(false);
                // Replaces the default link colour, drops the underline and paints a white
                // background behind the link text.
                ds.bgColor = Color.WHITE;
            }

            @Override
            public void onClick(@NonNull View widget) {
                getContext().startActivity(new Intent(getContext(), PrivacyActivity.class));
            }
        }, 21, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#436EF3"));
                ds.setUnderlineText(false);
                ds.bgColor = Color.WHITE;
            }

            @Override
            public void onClick(@NonNull View widget) {
                getContext().startActivity(new Intent(getContext(), UserAgreementActivity.class));
            }
        }, 28, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the spans only restyle
        // the text and never fire onClick.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(ss);
    }
}
