/*
 * Hosts the two main pages, home and personal, in a ViewPager kept in step with a bottom
 * RadioGroup. On data load it starts CallService unless launched by that service, asks for the
 * background-start (floating window) permission when missing, and builds the pager. Each onResume
 * checks a shared Constant flag and, if set, clears it and offers the background-protection
 * dialog, which appears only while a stored flag is unset.
 */
package com.norvera.videocall.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvera.videocall.Constant;
import com.norvera.videocall.R;
import com.norvera.videocall.service.CallService;
import com.norvera.videocall.ui.activity.base.BaseActivity;
import com.norvera.videocall.ui.adapter.FragmentAdapter;
import com.norvera.videocall.ui.fragment.HomeFragment;
import com.norvera.videocall.ui.fragment.PersonalFragment;
import com.norvera.videocall.ui.weight.BgDialog;
import com.norvera.videocall.util.BgPermissionUtil;
import com.norvera.videocall.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.calvibex.common.bgstart.library.api.PermissionLisenter;
import org.calvibex.common.bgstart.library.impl.BgStart;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    private ViewPager viewPager;
    private RadioGroup rgFunction;
    private RadioButton rbHome, rbPersonal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before use, so one request from elsewhere produces one attempt here
        // even across later resumes.
        if (Constant.isRequestBgPermission) {
            Constant.isRequestBgPermission = false;
            requestBgProtect();
        }
    }

    @Override
    protected void initView() {
        viewPager = findViewById(R.id.viewPager);
        rgFunction = findViewById(R.id.rgFunction);
        rbHome = findViewById(R.id.rbHome);
        rbPersonal = findViewById(R.id.rbPersonal);
    }

    @Override
    protected void initData() {
        // A launch without the "fromCallService" extra, or with it false, starts the service; a
        // launch from CallService does not.
        if (!getIntent().getBooleanExtra("fromCallService", false)) {
            Log.i(TAG, "initData: ");
            // 启动 CallService
            startService(new Intent(this, CallService.class));
        }

        requestFloatPermission();

        setAdapter();
        // Checking rbHome drives the RadioGroup listener, which selects page 0 and sets the tab
        // colors once that listener is attached.
        rbHome.setChecked(true);
    }

    @Override
    protected void initListener() {
        rgFunction.setOnCheckedChangeListener((radioGroup, id) -> {
            // Any id other than rbHome selects page 1; colors are swapped by hand between the
            // active blue and the idle grey.
            if (id == R.id.rbHome) {
                rbHome.setTextColor(Color.parseColor("#436EF3"));
                rbPersonal.setTextColor(Color.parseColor("#787878"));
                viewPager.setCurrentItem(0);
            } else {
                rbHome.setTextColor(Color.parseColor("#787878"));
                rbPersonal.setTextColor(Color.parseColor("#436EF3"));
                viewPager.setCurrentItem(1);
            }
        });
    }

    // 检查并申请后台弹出界面（悬浮窗）权限
    private void requestFloatPermission() {
        boolean hadStartPermisstion = BgStart.getInstance().hasBgStartPermission(this);
        Log.i(TAG, "requestBgPermission: 悬浮框权限 = " + hadStartPermisstion);
        // Only the missing-permission case opens a request; the three callbacks just log the
        // outcome and nothing depends on them.
        if (!hadStartPermisstion) { // 没有取得后台弹出界面权限
            BgStart.getInstance().requestStartPermisstion(this, true, new PermissionLisenter() {
                @Override
                public void onGranted() {
                    Log.i(TAG, "onGranted: 悬浮窗权限通过");
                }

                @Override
                public void cancel() {
                    Log.i(TAG, "cancel: 悬浮窗权限取消");
                }

                @Override
                public void onDenied() {
                    Log.i(TAG, "onDenied: 悬浮窗权限拒绝");
                }
            }, "360");
        }
    }

    private void requestBgProtect() {
        if (SPUtil.readIsRequestBg()) { // 如果已经弹出过就不再弹出
            return;
        }

        // Shown after a 500 ms delay on the main thread; the flag is saved before the dialog
        // opens, so it is not shown again even if closed without opening settings.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            SPUtil.saveIsRequestBg(true);
            BgDialog dialog = new BgDialog(MainActivity.this, () -> {
                // 跳转系统的后台保活设置页
                BgPermissionUtil.openSettingPage(MainActivity.this);
            });
            dialog.show();
        }, 500);
    }

    private void setAdapter() {
        List<Fragment> fragments = new ArrayList<>();
        // The list order fixes the page indexes the RadioGroup listener and onPageSelected rely
        // on: 0 is home, 1 is personal.
        fragments.add(new HomeFragment());
        fragments.add(new PersonalFragment());

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping checks the matching button, whose listener calls setCurrentItem on the
                // page already showing, so the two sides agree without looping.
                if (position == 0) {
                    rbHome.setChecked(true);
                } else {
                    rbPersonal.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }
}
