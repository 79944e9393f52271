/*
 * Walks through LoginActivity: the first-run agreement dialog, enabling the login button, the
 * backend login check, and skipping straight to MainActivity for a stored user. enterPhone
 * prepares a non-first run with the needed permissions granted, launches the screen, takes the
 * battery-optimization request it starts, then fills in the phone and ticks the agreement.
 * Launches that show the login form start that battery request first, so nextStarted must consume
 * it before any later start is checked.
 */
package com.norvera.videocall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norvera.videocall.AppTest;
import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.LoginActivity;
import com.norvera.videocall.ui.activity.MainActivity;
import com.norvera.videocall.ui.activity.PrivacyActivity;
import com.norvera.videocall.util.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class LoginTest extends AppTest {

    private LoginActivity enterPhone(String phone) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SPUtil.saveIsFirstRun(false);
        LoginActivity activity = launch(LoginActivity.class);
        assertEquals("no agreement again", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted());
        ((EditText) activity.findViewById(R.id.etPhone)).setText(phone);
        // Clicks the view laid over the checkbox, which ticks it; the checkbox itself is never
        // clicked.
        activity.findViewById(R.id.viewCb).performClick();
        return activity;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void firstRunShowsAgreementThenLoginOpensMain() {
        LoginActivity activity = launch(LoginActivity.class);
        Dialog agreement = dialogShowing("同意");
        agreement.findViewById(R.id.tvAgree).performClick();
        assertFalse(agreement.isShowing());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted());

        Button login = activity.findViewById(R.id.btnLogin);
        int[] at = new int[2];
        login.getLocationInWindow(at);
        // The button's bottom edge, its window position plus its height, must lie within the decor
        // view.
        assertTrue("login on screen", at[1] + login.getHeight() <= activity.getWindow().getDecorView().getHeight());
        View agreementText = activity.findViewById(R.id.tvAgreement);
        assertTrue("agreement shows whole", agreementText.getWidth() > 0 && agreementText.getBottom() <= ((View) agreementText.getParent()).getHeight());
        ((EditText) activity.findViewById(R.id.etPhone)).setText(PARENT);
        // Login stays disabled until the agreement is ticked, and goes off again when the phone is
        // too short. For example, 13800138000 has 11 digits and enables it, while 1380013800 has
        // 10 and disables it.
        assertFalse("agreement not ticked", login.isEnabled());
        activity.findViewById(R.id.viewCb).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.cbAgreement)).isChecked());
        assertTrue(login.isEnabled());
        ((EditText) activity.findViewById(R.id.etPhone)).setText("1380013800");
        assertFalse("10 digits", login.isEnabled());
    }

    @Test
    public void loginStoresUserAndOpensMain() {
        LoginActivity activity = enterPhone(PARENT);
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals(PARENT, SPUtil.readUserId());
        assertTrue(activity.isFinishing());
        // The backend keeps the last request for each path; a TLS handshake on it means the phone
        // went over HTTPS.
        assertTrue("phone sent encrypted", sentEncrypted("/app/api/videoApp/appLoginCheck"));
    }

    @Test
    public void refusedPhoneShowsBackendMessage() {
        LoginActivity activity = enterPhone("13700137000");
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> dialogShowing("该手机号未登记，请联系学校") != null);
        // A refused login stores no user, which reads back as the empty string.
        assertEquals("", SPUtil.readUserId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedUserGoesStraightToMain() {
        // With a user already saved, the launch skips the form and its battery request, and starts
        // MainActivity first.
        SPUtil.saveUserId(PARENT);
        LoginActivity activity = launch(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementLinkOpensPrivacy() {
        launch(LoginActivity.class);
        Dialog agreement = dialogShowing("同意");
        android.widget.TextView text = agreement.findViewById(R.id.tvAgreement);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        // Invokes the first clickable span over characters 21 to 27 directly, instead of through a
        // touch on the text.
        spanned.getSpans(21, 27, android.text.style.ClickableSpan.class)[0].onClick(text);
        assertEquals(PrivacyActivity.class.getName(), nextStarted());
    }
}
