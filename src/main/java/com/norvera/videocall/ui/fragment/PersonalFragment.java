/*
 * Builds the personal center screen: a welcome line with the user's parent name plus entry rows
 * for the privacy and agreement pages, the about page, the battery-optimisation whitelist,
 * background-start settings, the floating-window permission and two guide screens. The name is
 * fetched once, when the view is built, by posting the stored user id to the students endpoint.
 * onResume re-checks the permission rows each time the user comes back, for example after granting
 * a permission in system settings. Rows whose permission is already held are hidden, except on
 * some brands where the floating-window row always stays visible.
 */
package com.norvera.videocall.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvera.videocall.R;
import com.norvera.videocall.bean.RoleBean;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.ui.activity.AboutActivity;
import com.norvera.videocall.ui.activity.GuideActivity;
import com.norvera.videocall.ui.activity.PrivacyActivity;
import com.norvera.videocall.ui.activity.UserAgreementActivity;
import com.norvera.videocall.ui.fragment.base.BaseFragment;
import com.norvera.videocall.util.BatteryPermissionUtil;
import com.norvera.videocall.util.BgPermissionUtil;
import com.norvera.videocall.util.SPUtil;

import java.util.HashMap;
import java.util.Map;

import org.calvibex.common.bgstart.library.impl.BgStart;

/**
 * 个人中心
 */
public class PersonalFragment extends BaseFragment {

    private TextView tvRole;
    private LinearLayout llPrivacy;
    private LinearLayout llAgreement;
    private LinearLayout llBattery;
    private LinearLayout llBackground;
    /**
     * Its label is replaced in onResume on the brands that always show the floating-window row.
     */
    private TextView tvFloat;
    private LinearLayout llFloat;
    private LinearLayout llAbout;
    private TextView tvBgGuide;
    private TextView tvFloatGuide;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_personal;
    }

    @Override
    protected void initView(View rootView) {
        tvRole = rootView.findViewById(R.id.tvRole);
        llPrivacy = rootView.findViewById(R.id.llPrivacy);
        llAgreement = rootView.findViewById(R.id.llAgreement);
        llBattery = rootView.findViewById(R.id.llBattery);
        llBackground = rootView.findViewById(R.id.llBackground);
        llFloat = rootView.findViewById(R.id.llFloat);
        tvFloat = rootView.findViewById(R.id.tvFloat);
        llAbout = rootView.findViewById(R.id.llAbout);
        tvBgGuide = rootView.findViewById(R.id.tvBgGuide);
        tvFloatGuide = rootView.findViewById(R.id.tvFloatGuide);
    }

    @Override
    protected void initListener() {
        llPrivacy.setOnClickListener(v -> startActivity(new Intent(requireContext(), PrivacyActivity.class)));
        llAgreement.setOnClickListener(v -> startActivity(new Intent(requireContext(), UserAgreementActivity.class)));
        //电池优化白名单
        llBattery.setOnClickListener(v -> BatteryPermissionUtil.requestWhiteList(requireContext()));
        //后台弹出界面权限
        llBackground.setOnClickListener(v -> BgPermissionUtil.openSettingPage(requireContext()));
        //悬浮窗权限
        llFloat.setOnClickListener(v -> BgStart.getInstance().requestStartPermisstion(requireActivity(), false, null, "360"));
        llAbout.setOnClickListener(v -> startActivity(new Intent(requireContext(), AboutActivity.class)));
        //后台弹出界面设置教程
        tvBgGuide.setOnClickListener(v -> GuideActivity.start(requireActivity(), GuideActivity.TYPE_START));
        //悬浮窗后台弹出界面设置教程
        tvFloatGuide.setOnClickListener(v -> GuideActivity.start(requireActivity(), GuideActivity.TYPE_FLOAT));
    }

    @Override
    protected void initData() {
        // The role is loaded only when the view is created, not on every resume.
        loadRole();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The battery row is hidden once the app is whitelisted. Nothing here sets it back to
        // VISIBLE, so it stays hidden for the life of this view.
        if (BatteryPermissionUtil.isHasWhiteList(requireContext())) {
            llBattery.setVisibility(View.GONE);
        }
        // Lowercasing lets "Xiaomi" or "Redmi" match the comparisons below.
        String brand = Build.BRAND.toLowerCase();
        if (!TextUtils.isEmpty(brand) &&
                (brand.equals("vivo")
                        || brand.equals("xiaomi")
                        || brand.equals("redmi"))) {
            //这些品牌始终显示“悬浮窗”设置入口
            tvFloat.setText("悬浮窗\n后台弹出界面\n锁屏显示设置");
            // For these brands the row stays visible whatever the permission state, with a
            // three-line label naming floating window, background pop-up and lock-screen display
            // settings.
            llFloat.setVisibility(View.VISIBLE);
        } else {
            // On other brands the row is shown only while BgStart reports that the
            // background-start permission is missing.
            if (BgStart.getInstance().hasBgStartPermission(requireContext())) {
                llFloat.setVisibility(View.GONE);
            } else {
                llFloat.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadRole() {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", SPUtil.readUserId());
        OkHttpUtil.doPostForm("https://server.example/api/videoApp/getStudents", params, RoleBean.class, new IRequest<RoleBean>() {
            @Override
            public void onSuccess(RoleBean result) {
                // A code other than "0" shows the server message and leaves tvRole unchanged.
                if (!"0".equals(result.getCode())) {
                    showToast(result.getMessage());
                    return;
                }
                // Lets a long welcome text scroll inside the TextView.
                tvRole.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvRole.setText("欢迎您，" + result.getParentName());
            }

            @Override
            public void onFailure(String errorMsg) {
                // Same timeout mapping as the call-log screen: a generic network toast for
                // timeouts, the raw message otherwise.
                if (errorMsg.contains("timeout")) {
                    showToast("网络异常，请稍后重试");
                } else {
                    showToast(errorMsg);
                }
            }

            // With no network the name request fails without a toast, and tvRole keeps whatever
            // text the layout gave it.
            @Override
            public void onNetworkError() {
            }
        });
    }
}
