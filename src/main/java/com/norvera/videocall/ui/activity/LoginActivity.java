/*
 * Phone-number login screen that skips itself when a user id is already stored. initData builds
 * the tappable agreement text and either forwards a stored user to MainActivity or runs the
 * first-run agreement dialog and battery-whitelist request. The login button is enabled only for
 * an 11-character number with the agreement checked; pressing it asks for storage, camera and
 * microphone permissions, then posts the number and device identity to the login endpoint. A
 * successful response stores the number as the user id, which is what the next launch checks.
 */
package com.norvera.videocall.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvera.videocall.R;
import com.norvera.videocall.bean.LoginBean;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.ui.activity.base.BaseActivity;
import com.norvera.videocall.ui.weight.AgreementDialog;
import com.norvera.videocall.ui.weight.ErrorTipDialog;
import com.norvera.videocall.util.BatteryPermissionUtil;
import com.norvera.videocall.util.SPUtil;
import com.permissionx.guolindev.PermissionX;

import java.util.HashMap;

public class LoginActivity extends BaseActivity {
    private EditText etPhone;
    private CheckBox cbAgreement;
    private Button btnLogin;
    private TextView tvAgreement;
    private View viewCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.etPhone);
        cbAgreement = findViewById(R.id.cbAgreement);
        viewCb = findViewById(R.id.viewCb);
        tvAgreement = findViewById(R.id.tvAgreement);
        btnLogin = findViewById(R.id.btnLogin);
    }

    @Override
    protected void initData() {
        setAgreement();

        // A non-empty stored id, written by login on success and cleared by LogoutActivity, counts
        // as logged in.
        String userId = SPUtil.readUserId();

        if (!TextUtils.isEmpty(userId)) { // 已登录
            // 填充手机号
            etPhone.setText(userId);
            etPhone.setSelection(userId.length());

            // A stored user goes straight to MainActivity and this screen finishes, so the
            // agreement dialog and battery request are skipped.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        showAgreementDialog();
    }

    @Override
    protected void initListener() {
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setBtnLoginStatus();
            }
        });

        // Both the text watcher and this listener call setBtnLoginStatus, which rechecks both
        // inputs each time.
        cbAgreement.setOnCheckedChangeListener((compoundButton, b) -> {
            setBtnLoginStatus();
        });

        // The extra view and the agreement text both toggle the checkbox, which in turn fires the
        // listener above.
        viewCb.setOnClickListener(view -> {
            cbAgreement.setChecked(!cbAgreement.isChecked());
        });

        tvAgreement.setOnClickListener(v -> {
            cbAgreement.setChecked(!cbAgreement.isChecked());
        });

        btnLogin.setOnClickListener(view -> {
            requestPermission();
        });
    }

    private void setAgreement() {
        // The span offsets index this exact text: 7 to 13 covers 《隐私条例》 and 14 to 20 covers
        // 《用户协议》, end offset exclusive. Editing the sentence means moving these offsets too.
        SpannableString spannableString = new SpannableString("我已阅读并同意《隐私条例》和《用户协议》，并授权智慧平安校园使用该账号（电话号码）进行统一管理");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                startActivity(new Intent(LoginActivity.this, PrivacyActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#436EF3"));
                ds.setUnderlineText(false);
                ds.bgColor = Color.WHITE;
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                startActivity(new Intent(LoginActivity.this, UserAgreementActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#436EF3"));
                ds.setUnderlineText(false);
                ds.bgColor = Color.WHITE;
            }
        }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(spannableString);
    }

    private void showAgreementDialog() {
        // After the first run only the battery-whitelist request happens.
        if (!SPUtil.readIsFirstRun()) {
            BatteryPermissionUtil.requestWhiteList(this);
            return;
        }

        // The flag is cleared before the dialog shows, so the dialog appears at most once even if
        // the app is closed while it is open.
        SPUtil.saveIsFirstRun(false);
        // 第一次运行，弹出用户协议
        AgreementDialog dialog = new AgreementDialog(this, new AgreementDialog.OnClickListener() {
            @Override
            public void onRefuse() { // 拒绝协议
                BatteryPermissionUtil.requestWhiteList(LoginActivity.this);
            }

            @Override
            public void onAgree() { // 同意协议
                BatteryPermissionUtil.requestWhiteList(LoginActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * 申请存储权限以及音视频权限
     */
    private void requestPermission() {
        PermissionX.init(this)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO).request((allGranted, grantedList, deniedList) -> {
                    login();
                });
    }

    private void login() {
        String phone = etPhone.getText().toString();
        // The device is identified by ANDROID_ID and a "BRAND-MODEL" string sent alongside the
        // number.
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String mobileType = Build.BRAND + "-" + Build.MODEL;
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", phone);
        params.put("mobile_type", mobileType);
        params.put("mobile_uuid", uuid);

        // Each callback below hides the loading view first, so it does not stay up after a
        // response or error.
        showLoading(null);
        OkHttpUtil.doPostForm("https://videocall.example/app/api/videoApp/appLoginCheck", params, LoginBean.class, new IRequest<LoginBean>() {
            @Override
            public void onNetworkError() {
                hideLoading();
                showErrorTip("网络不可用");
            }

            @Override
            public void onSuccess(LoginBean bean) {
                hideLoading();
                // Only code "0" is success; otherwise the server message is shown and nothing is
                // stored.
                if (!bean.getCode().equals("0")) {
                    showErrorTip(bean.getMessage());
                    return;
                }

                // Saving the number before leaving is what lets the next launch skip this screen.
                SPUtil.saveUserId(phone);

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(String s) {
                hideLoading();
                showErrorTip(s);
            }
        });
    }

    private void setBtnLoginStatus() {
        // Example: "12345678901" (11 characters) with the box checked enables the button; 10 or 12
        // characters, or an unchecked box, disable it. Length is the only check on the number's
        // content.
        if (etPhone.getText().toString().length() == 11 && cbAgreement.isChecked()) {
            btnLogin.setEnabled(true);
            // The keyboard closes as soon as the form becomes valid.
            hideSoftKeyboard(this);
        } else {
            btnLogin.setEnabled(false);
        }
    }

    public void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showErrorTip(String tips) {
        new ErrorTipDialog(this, tips).show();
    }
}
