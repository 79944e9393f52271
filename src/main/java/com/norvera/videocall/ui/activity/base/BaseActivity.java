/*
 * Base for the app's activities: its setContentView override registers the activity with
 * MyActivityManager, builds the loading HUD, then calls initView, initListener and initData in
 * that order, and onDestroy unregisters the activity. Subclasses must call setContentView(int)
 * before showLoading or hideLoading, because the HUD is created there.
 */
package com.norvera.videocall.ui.activity.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.norvera.videocall.MyActivityManager;
import com.norvera.videocall.MyApplication;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Null until setContentView(int) has run.
     */
    private KProgressHUD progressHUD;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        MyActivityManager.getInstance().addActivity(this);
        // The HUD is built before the three hooks so that any of them can show loading.
        initLoading();
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyActivityManager.getInstance().removeActivity(this);
    }

    private void initLoading() {
        progressHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f);
    }

    protected void showLoading(String label) {
        // If the HUD is already showing, the call does nothing and the old label stays.
        if(!progressHUD.isShowing()) {
            progressHUD.setLabel(label);
            progressHUD.show();
        }
    }

    protected void hideLoading() {
        if(progressHUD.isShowing())
            progressHUD.dismiss();
    }

    protected void showDialogTip(String message) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定",null).show();
    }

    /**
     * 网络可用判断
     */
    protected boolean isNetworkAvailable() {
        // Uses the application context through MyApplication.instance rather than the activity.
        ConnectivityManager manager = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        if (info == null) return false;
        return info.isConnected();
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected abstract void initView();
    protected abstract void initListener();
    protected abstract void initData();
}
