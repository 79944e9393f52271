/*
 * Shows a fixed layout with the message passed to the constructor and closes when the cross image
 * is tapped; back presses and outside taps keep the AlertDialog defaults.
 */
package com.norvera.videocall.ui.weight;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvera.videocall.R;

public class ErrorTipDialog extends AlertDialog {
    private final String tipMsg;

    public ErrorTipDialog(Context context, String tipMsg) {
        super(context);
        this.tipMsg = tipMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error_tip);
        TextView tvErrorMsg = findViewById(R.id.tvErrorMsg);
        if (tvErrorMsg != null) {
            // A null tipMsg leaves the view blank; views missing from the layout are skipped.
            tvErrorMsg.setText(tipMsg);
        }
        ImageView ivFork = findViewById(R.id.ivFork);
        if (ivFork != null) {
            ivFork.setOnClickListener(v -> dismiss());
        }
    }
}
