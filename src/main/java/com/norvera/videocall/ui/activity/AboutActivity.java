/*
 * Shows the installed version name, links to the logout screen, and asks the upgrade endpoint
 * whether a newer build exists, revealing viewUpdateTip if so. Tapping the version row calls the
 * inherited checkUpdate(true), while initData uses the private no-argument checkUpdate, which only
 * toggles the tip. The tip view is bound in initView, so it must be found before the upgrade
 * response arrives.
 */
package com.norvera.videocall.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvera.videocall.R;
import com.norvera.videocall.bean.UpdateBean;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;

public class AboutActivity extends UpdateActivity {
    private View viewUpdateTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.ivBack).setOnClickListener(view -> finish());

        findViewById(R.id.llVersion).setOnClickListener(view -> {
            checkUpdate(true);
        });

        TextView tvVersion = findViewById(R.id.tvVersion);

        try {
            // If the package lookup fails, the version label keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.llLogout).setOnClickListener(view -> {
            startActivity(new Intent(AboutActivity.this, LogoutActivity.class));
        });
    }

    @Override
    protected void initView() {
        viewUpdateTip = findViewById(R.id.viewUpdateTip);
    }

    @Override
    protected void initData() {
        checkUpdate();
    }

    private void checkUpdate() {
        OkHttpUtil.doGet("http://videocall.example/app/api/videoApp/getVideoUpgrade", UpdateBean.class, new IRequest<UpdateBean>() {
            @Override
            public void onNetworkError() {

            }

            @Override
            public void onSuccess(UpdateBean bean) {
                // Any code other than "0", including a null code, leaves the tip hidden.
                if(!"0".equals(bean.getCode())){
                    return;
                }

                // The upgrade field is a JSON string parsed a second time into Upgrade; a
                // malformed payload, a non-numeric versionCode or a null field all land in the
                // catch and leave the tip hidden. Example: server versionCode "12" against
                // installed 11 shows the tip; "11" does not.
                try {
                    // 解析 upgrade 字段
                    UpdateBean.Upgrade upgrade = new Gson().fromJson(bean.getUpgrade(), UpdateBean.Upgrade.class);

                    // 与当前版本比较
                    int currentVersion = getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionCode;
                    if (Integer.parseInt(upgrade.getVersionCode()) > currentVersion) {
                        viewUpdateTip.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String s) {

            }
        });


    }

    @Override
    protected void initListener() {

    }
}
