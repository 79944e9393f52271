package com.norvera.videocall.ui.activity;

import android.os.Bundle;

import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.base.BaseActivity;

/**
 * Privacy policy screen; its text is in the layout, and back closes it.
 */
public class PrivacyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }

    @Override
    protected void initView() {
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }

    @Override
    protected void initListener() { }

    @Override
    protected void initData() { }
}
