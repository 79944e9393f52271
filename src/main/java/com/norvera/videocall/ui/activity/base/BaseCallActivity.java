/*
 * Base class of the incoming-call screens. Subclasses supply the layout and can react to accept
 * and to remote video. initView finds the views; initListener and initData use them, so they must
 * run after it. initData gets the shared calling model, registers the delegate and fills in the
 * caller's name and photo from the intent, and onDestroy unregisters it. The delegate closes the
 * screen on cancel, timeout or call end.
 */
package com.norvera.videocall.ui.activity.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvera.videocall.R;
import com.norvera.videocall.model.TRTCCalling;
import com.norvera.videocall.model.TRTCCallingDelegate;
import com.norvera.videocall.model.impl.TRTCCallingImpl;
import com.norvera.videocall.util.GlideUtil;

import java.io.Serializable;
import java.util.List;

/**
 * An incoming call: the caller's photo and name with accept and hang-up. The screen closes when
 * the caller cancels, nobody answers in time, or the call ends.
 * Extras: "type" (TYPE_BEING_CALLED), "self_info" and "beingcall_user_model" (UserInfo),
 * "other_inviting_user_model" (IntentParams, the others of a group call: none here).
 */
public abstract class BaseCallActivity extends BaseActivity {
    /**
     * The default for the "type" extra; any other value hides the accept button.
     */
    public static final int TYPE_BEING_CALLED = 1;

    public static class UserInfo implements Serializable {
        public String userId;
        public String userAvatar;
        public String userName;
    }

    public static class IntentParams implements Serializable {
        public List<UserInfo> mUserInfos;

        public IntentParams(List<UserInfo> userInfos) {
            mUserInfos = userInfos;
        }
    }

    protected TRTCCalling mTRTCCalling;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvTip;
    private Button btnAccept;
    private Button btnHangup;
    /**
     * Set on accept, and decides whether hang-up means hangup or reject.
     */
    private boolean mAccepted;

    protected abstract int getLayoutId();

    /** After accept: the screen's media. */
    protected void onAccepted() {
    }

    protected void onUserVideoAvailable(String userId, boolean available) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    @Override
    protected void initView() {
        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvTip = findViewById(R.id.tvTip);
        btnAccept = findViewById(R.id.btnAccept);
        btnHangup = findViewById(R.id.btnHangup);
    }

    @Override
    protected void initListener() {
        btnAccept.setOnClickListener(v -> {
            mAccepted = true;
            mTRTCCalling.accept();
            btnAccept.setVisibility(View.GONE);
            tvTip.setText("通话中");
            onAccepted();
        });
        btnHangup.setOnClickListener(v -> {
            if (mAccepted) {
                mTRTCCalling.hangup();
            } else {
                mTRTCCalling.reject();
            }
            // After accept, hangup also fires onCallEnd, so finish is reached twice; finishing an
            // activity that is already finishing does no harm.
            finish();
        });
    }

    @Override
    protected void initData() {
        // The model keeps the application context, so passing this activity does not hold it in
        // memory.
        mTRTCCalling = TRTCCallingImpl.sharedInstance(this);
        mTRTCCalling.addDelegate(mDelegate);
        if (getIntent().getIntExtra("type", TYPE_BEING_CALLED) != TYPE_BEING_CALLED) {
            btnAccept.setVisibility(View.GONE);
        }
        // Only the caller's info is read; "self_info" and "other_inviting_user_model" are not used
        // here.
        UserInfo sponsor = (UserInfo) getIntent().getSerializableExtra("beingcall_user_model");
        if (sponsor != null) {
            tvName.setText(sponsor.userName);
            GlideUtil.loadRoundWithCache(ivAvatar, sponsor.userAvatar);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The model is a shared instance, so without this it would keep calling into a destroyed
        // screen.
        mTRTCCalling.removeDelegate(mDelegate);
    }

    /**
     * Overrides only five events; the others keep the interface's empty defaults.
     */
    private final TRTCCallingDelegate mDelegate = new TRTCCallingDelegate() {
        @Override
        public void onError(int errCode, String errMsg) {
            // A failure to enter the room is followed by onCallEnd, so the toast comes just before
            // the screen closes.
            showToast(errMsg);
        }

        @Override
        public void onCallingCancel() {
            finish();
        }

        @Override
        public void onCallingTimeout() {
            finish();
        }

        @Override
        public void onCallEnd() {
            finish();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
            BaseCallActivity.this.onUserVideoAvailable(userId, isVideoAvailable);
        }
    };
}
