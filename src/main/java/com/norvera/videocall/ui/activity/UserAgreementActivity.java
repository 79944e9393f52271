/*
 * Shows the user agreement screen: the back button closes it, a link opens PrivacyActivity, and
 * one clause is rendered from HTML so its strong parts appear bold.
 */
package com.norvera.videocall.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.base.BaseActivity;

public class UserAgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity's setContentView runs initView right after inflating, so the views looked
        // up there already exist.
        setContentView(R.layout.activity_user_agreement);
    }

    @Override
    protected void initView() {
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvPrivacy).setOnClickListener(v -> startActivity(new Intent(UserAgreementActivity.this, PrivacyActivity.class)));
        ((TextView) findViewById(R.id.tvUnderLine)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextView tvAgreementDes = findViewById(R.id.tvAgreementDes);
        tvAgreementDes.setText(Html.fromHtml("4.2.1 您提供给我们或上传的信息（包括您的联系信息）：我们可能收集您的<strong>手机号码</strong>与<strong>号码归属地信息</strong>，以便我们能够提供<strong>【实时音视频注册、登录】</strong>服务。"));
    }

    /**
     * Left empty because the click listeners are set in initView.
     */
    @Override
    protected void initListener() { }

    @Override
    protected void initData() { }

}
