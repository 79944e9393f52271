/*
 * Robolectric tests of the call-record tab, the personal tab and the guide screen, answered by the
 * test backend from its backend.data JSON. Tests edit that JSON mid-run to make the server refuse
 * a phone or gain records, then poll with waitFor until the screen reflects the answer.
 */
package com.norvera.videocall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.norvera.videocall.AppTest;
import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.AboutActivity;
import com.norvera.videocall.ui.activity.GuideActivity;
import com.norvera.videocall.ui.activity.MainActivity;
import com.norvera.videocall.ui.activity.PrivacyActivity;
import com.norvera.videocall.ui.activity.UserAgreementActivity;
import com.norvera.videocall.util.SPUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's two tabs (call records, personal) and the guide screen. */
public class TabsTest extends AppTest {

    private MainActivity openMain(String user) {
        SPUtil.saveUserId(user);
        return launch(MainActivity.class);
    }

    @Test
    public void recordsComeInPagesOf15AndMoreOnPullUp() {
        MainActivity activity = openMain(PARENT);
        RecyclerView list = activity.findViewById(R.id.rvRecord);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertTrue("phone sent encrypted", sentEncrypted("/api/videoApp/getCallLog"));
        // Lays the list out at an exact 1080 by 20000 px, tall enough for the RecyclerView to bind
        // views for its first rows, so getChildAt(0) and getChildAt(1) are not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> first = texts(list.getChildAt(0));
        assertEquals("学生姓名：李华", first.get(0));
        assertEquals("通话类型：视频", first.get(1));
        assertTrue(first.get(2).startsWith("呼叫时间："));
        // The fourth text of a row is the answer state for a missed call and the duration
        // otherwise, as row 1 shows.
        assertEquals("未接听", first.get(3));
        assertEquals("通话时长：47秒", texts(list.getChildAt(1)).get(3));

        SmartRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        // Removing the parent from the backend's table makes the next request get the
        // unregistered-phone refusal; the element is kept so it can be put back unchanged.
        JsonElement parent = backend.data.getAsJsonObject("parents").remove(PARENT);
        refresh.autoLoadMore(); // refused: the second page is asked for again next time
        waitFor(() -> "该手机号未登记，请联系学校".equals(ShadowToast.getTextOfLatestToast()));
        backend.data.getAsJsonObject("parents").add(PARENT, parent);
        // The clock is run on after restoring the parent so the refused load has finished before
        // load-more is asked again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        refresh.autoLoadMore();
        waitFor(() -> list.getAdapter().getItemCount() == 18);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the footer closes
        refresh.autoLoadMore(); // the third page is empty
        // With 18 records in all, page 1 gives rows 1 to 15, page 2 rows 16 to 18, and page 3
        // starts past the end, so it adds nothing and the footer reads No More Data.
        waitFor(() -> texts(refresh).contains("No More Data"));
        assertEquals(18, list.getAdapter().getItemCount());
    }

    @Test
    public void noRecordsShowsTipThatReloads() {
        MainActivity activity = openMain("13900139000");
        View tip = activity.findViewById(R.id.tvNoDataTip);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvRecord)).getAdapter().getItemCount());
        // Copies PARENT's call logs under this phone, so the reload started by the tip finds
        // records.
        backend.data.getAsJsonObject("callLogs").add("13900139000", backend.data.getAsJsonObject("callLogs").get(PARENT));
        tip.performClick();
        waitFor(() -> tip.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void refusedUserToastsTheMessage() {
        // This phone has no parent entry, so the backend's refusal message reaches the user as a
        // toast.
        openMain("13700137000");
        waitFor(() -> "该手机号未登记，请联系学校".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void personalTabGreetsParentAndOpensEntries() {
        // Marks the app as ignoring battery optimizations, which is why the battery row is
        // expected to be gone below.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        ShadowBuild.setBrand("vivo");
        ShadowSettings.setCanDrawOverlays(true); // 悬浮窗 still opens its settings
        MainActivity activity = openMain(PARENT);
        activity.findViewById(R.id.rbPersonal).performClick();
        waitFor(() -> texts(activity.findViewById(R.id.tvRole)).contains("欢迎您，王芳"));
        assertTrue("phone sent encrypted", sentEncrypted("/api/videoApp/getStudents"));
        assertEquals("whitelisted", View.GONE, activity.findViewById(R.id.llBattery).getVisibility());
        // Empties the started-activity queue so each nextStarted below reads only what its own
        // click opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Entries and opened pair by index: row i must start opened[i], an activity class name or
        // a settings action.
        int[] entries = {R.id.llPrivacy, R.id.llAgreement, R.id.llBackground, R.id.llFloat, R.id.llAbout, R.id.tvBgGuide};
        String[] opened = {PrivacyActivity.class.getName(), UserAgreementActivity.class.getName(),
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                AboutActivity.class.getName(), GuideActivity.class.getName()};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            assertEquals(opened[i], nextStarted());
        }
    }

    @Test
    public void guideShowsTheBrandsImage() {
        ShadowBuild.setBrand("vivo");
        // start only queues the intent in Robolectric, so it is taken from the queue and launched
        // by hand.
        GuideActivity.start(launch(MainActivity.class), GuideActivity.TYPE_FLOAT);
        GuideActivity guide = launch(GuideActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ImageView image = guide.findViewById(R.id.ivGuide);
        waitFor(() -> image.getDrawable() != null);
        // The height follows a 90:160 width to height ratio, e.g. a 900 px wide view must be 1600
        // px high.
        assertEquals("picture's proportions", Math.round(image.getWidth() * 160 / 90f), image.getHeight());
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(0xFF00ACC1, bitmap.getPixel(1, 1));
    }
}
