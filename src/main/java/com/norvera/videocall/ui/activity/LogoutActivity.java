/*
 * Confirms and performs account deregistration. After the user confirms, it signs out of the
 * TRTCCalling instance and then calls the server logout whatever that first step returned. On a
 * "0" response it clears the stored user id, sets CallService.isLogout, finishes every tracked
 * activity and opens LoginActivity; otherwise the server message or error is toasted.
 */
package com.norvera.videocall.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvera.videocall.MyActivityManager;
import com.norvera.videocall.R;
import com.norvera.videocall.bean.LogoutBean;
import com.norvera.videocall.model.TRTCCalling;
import com.norvera.videocall.model.impl.TRTCCallingImpl;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.service.CallService;
import com.norvera.videocall.ui.activity.base.BaseActivity;
import com.norvera.videocall.util.SPUtil;

import java.util.HashMap;

public class LogoutActivity extends BaseActivity {
    private static final String TAG = "LogoutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        findViewById(R.id.ivBack).setOnClickListener(view -> finish());

        findViewById(R.id.btnLogout).setOnClickListener(view -> {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定注销吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (dialog, which) -> {
                        // The loading view shown here is hidden only inside logout()'s server
                        // callbacks.
                        showLoading(null);

                        // 退出通话平台登录，无论成功与否都继续注销
                        TRTCCallingImpl.sharedInstance(this).logout(new TRTCCalling.ActionCallBack() {
                            @Override
                            public void onError(int i, String s) {
                                Log.e(TAG, "onError: 退出登录失败，code = " + i + ", msg = " + s);
                                logout();
                            }

                            @Override
                            public void onSuccess() {
                                logout();
                            }
                        });
                    }).show();
        });
    }

    final void logout() {
        HashMap<String, String> params = new HashMap<>();
        // The id sent is the phone number LoginActivity stored on successful login.
        params.put("telephone", SPUtil.readUserId());

        OkHttpUtil.doPostForm("https://videocall.example/app/api/videoApp/appLogout", params, LogoutBean.class, new IRequest<LogoutBean>() {
            @Override
            public void onNetworkError() {
                hideLoading();
                showToast("网络不可用");
            }

            @Override
            public void onSuccess(LogoutBean bean) {
                hideLoading();
                if ("0".equals(bean.getCode())) {
                    // Clearing the id to an empty string makes LoginActivity's isEmpty check show
                    // the login form on the next start.
                    SPUtil.saveUserId("");
                    // 标记已注销
                    CallService.isLogout = true;

                    // 退出所有页面
                    MyActivityManager.getInstance().finishAllActivity();

                    // LoginActivity is started after the tracked pages are finished, so it is not
                    // closed by that sweep.
                    startActivity(new Intent(LogoutActivity.this, LoginActivity.class));
                } else {
                    showToast(bean.getMessage());
                }
            }

            @Override
            public void onFailure(String s) {
                hideLoading();
                showToast(s);
            }
        });
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }
}
