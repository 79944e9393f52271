/*
 * A progress dialog for a version download that cannot be cancelled. The caller sends progress
 * through setPercent and closes the dialog itself.
 */
package com.norvera.videocall.ui.weight;

import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvera.videocall.R;

/**
 * Download progress of a new version; it stays until the download ends.
 */
public class UpdateDialog extends AlertDialog {
    private ProgressBar pbUpdate;
    private TextView tvPercent;

    public UpdateDialog(Context context) {
        super(context);
        // Back and outside taps cannot close it, so the caller must dismiss it when the download
        // ends.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        // The views exist only after onCreate, so setPercent must not be called before show.
        pbUpdate = findViewById(R.id.pbUpdate);
        tvPercent = findViewById(R.id.tvPercent);
    }

    /**
     * The value goes to the bar unchanged; for example, 42 sets the bar to 42 and shows "42%".
     */
    public void setPercent(int percent) {
        pbUpdate.setProgress(percent);
        tvPercent.setText(percent + "%");
    }
}
