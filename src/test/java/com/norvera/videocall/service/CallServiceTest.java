/*
 * Drives CallService against the backend and the calling cloud set up by AppTest. startService
 * stores the user, registers the binders of CallService and RemoteService so that each one's bind
 * connects to the other, then creates and starts the service. invite has the cloud deliver a call
 * from the student once the service's login is done. callScreen checks the two activities the
 * service started and opens the call screen. Each test ends by destroying whichever service it
 * started.
 */
package com.norvera.videocall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;

import com.norvera.videocall.AppTest;
import com.norvera.videocall.Constant;
import com.norvera.videocall.R;
import com.norvera.videocall.model.impl.TRTCCallingImpl;
import com.norvera.videocall.ui.activity.MainActivity;
import com.norvera.videocall.ui.audio.TRTCAudioCallActivity;
import com.norvera.videocall.ui.video.TRTCVideoCallActivity;
import com.norvera.videocall.util.SPUtil;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.standin.Cloud;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The call service: platform login, invitations, the call screens and the notification. */
public class CallServiceTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so stopService can destroy the service the test started. A fresh test instance starts
     * with it null, so tests that never start a service skip the destroy.
     */
    private ServiceController<CallService> callService;

    /** Starts the service as Android does, both services' binders ready for each other. */
    private CallService startService(String user) {
        SPUtil.saveUserId(user);
        // Each binder comes from a separate, unstarted instance and is registered for its intent,
        // so bindService from either side receives that binder.
        for (Class<? extends Service> type : Arrays.asList(CallService.class, RemoteService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.buildService(type).get().onBind(intent));
        }
        // startCommand(0, 1) means no flags and start id 1; newStartAfterLogoutLogsInAgain later
        // sends id 2 to this same controller.
        callService = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        return callService.get();
    }

    /** Each test lets its service's login finish, so that no answer reaches the next test. */
    private static void waitForLogin(String user) {
        waitFor(() -> user.equals(V2TIMManager.getInstance().getLoginUser()));
    }

    @After
    public void stopService() {
        if (callService != null) callService.destroy();
    }

    private String invite(int type) {
        startService(PARENT);
        String[] invitation = new String[1];
        // null until the service's login has reached the cloud
        waitFor(() -> (invitation[0] = Cloud.invite(STUDENT, PARENT, "{\"call_type\":" + type + ",\"room_id\":42}")) != null);
        return invitation[0];
    }

    /** The screens the service opens for an invitation: Main, then the call screen, opened. */
    private Activity callScreen(Class<? extends Activity> type) {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity(); // the latest first
        assertEquals(type.getName(), call.getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromCallService", false));
        // Launching with the intent the service built lets the screen read the caller data the
        // service put into it.
        Activity screen = launch(type, call);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("李明"));
        return screen;
    }

    @Test
    public void serviceLogsInWithTheBackendsConfig() {
        startService(PARENT);
        // RemoteService is already started inside startCommand, before the login is awaited.
        assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitForLogin(PARENT);
    }

    @Test
    public void refusedConfigIsRetriedAfterFiveSeconds() {
        startService("13700137000");
        // A refused config leaves a delayed retry on the main looper, so the test waits until that
        // task is scheduled.
        waitFor(() -> ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis() > 0);
        assertNull(V2TIMManager.getInstance().getLoginUser());
        // Copies the registered parent's entry under the new number, so the retry now receives a
        // config.
        backend.data.getAsJsonObject("parents").add("13700137000", backend.data.getAsJsonObject("parents").get(PARENT));
        // Advancing the paused looper clock by five seconds runs the retry.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitForLogin("13700137000");
    }

    @Test
    public void newStartAfterLogoutLogsInAgain() {
        startService(PARENT);
        waitForLogin(PARENT);
        TRTCCallingImpl.sharedInstance(app).logout(null);
        // Set by hand, as a completed logout leaves it. The next startCommand must log in again
        // and clear the flag.
        CallService.isLogout = true;
        idle();
        assertNull(V2TIMManager.getInstance().getLoginUser());
        callService.startCommand(0, 2);
        waitForLogin(PARENT);
        assertFalse(CallService.isLogout);
    }

    @Test
    public void droppedLinkRestartsTheOtherService() {
        startService(PARENT);
        // Consumes the start made during startCommand, so the check below sees only the restart.
        shadowOf(app).getNextStartedService();
        // The service's link to RemoteService. Reporting it disconnected must make the service
        // start RemoteService again.
        ServiceConnection link = shadowOf(app).getBoundServiceConnections().get(0);
        link.onServiceDisconnected(new ComponentName(app, RemoteService.class));
        assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitForLogin(PARENT);
    }

    @Test
    public void acceptedVideoCallShowsTheFarSideUntilItLeaves() {
        String invitation = invite(2);
        // The far side enters room 42, the room named in the invitation, before the parent
        // accepts.
        Cloud.enterRoom(42, STUDENT, true);
        Activity screen = callScreen(TRTCVideoCallActivity.class);
        assertTrue(Constant.isCalling);

        screen.findViewById(R.id.btnAccept).performClick();
        // Accepting joins the room; the remote view then shows the far side's user id.
        waitFor(() -> texts(screen.findViewById(R.id.videoRemote)).contains(STUDENT));
        assertEquals("caller block off the video", View.GONE, screen.findViewById(R.id.llCaller).getVisibility());
        assertEquals(Cloud.ACCEPTED, Cloud.state(invitation));
        // The parent joined room 42 publishing both video and audio.
        assertEquals(Arrays.asList("video", "audio"), Cloud.members(42).get(PARENT));

        Cloud.exitRoom(42, STUDENT);
        waitFor(screen::isFinishing);
        assertFalse(Constant.isCalling);
        // After the far side exits, the parent has left as well, so the room is empty.
        assertTrue(Cloud.members(42).isEmpty());
    }

    @Test
    public void hangUpLeavesTheRoom() {
        invite(1);
        Cloud.enterRoom(42, STUDENT, false);
        Activity screen = callScreen(TRTCAudioCallActivity.class);
        screen.findViewById(R.id.btnAccept).performClick();
        // Waits until the accept has joined the room, so the hang-up has a membership to end.
        waitFor(() -> Cloud.members(42).containsKey(PARENT));
        screen.findViewById(R.id.btnHangup).performClick();
        idle();
        // Only the student remains, because the hang-up removed the parent.
        assertEquals(Arrays.asList(STUDENT), new java.util.ArrayList<>(Cloud.members(42).keySet()));
        assertTrue(screen.isFinishing());
        assertFalse(Constant.isCalling);
    }

    @Test
    public void rejectedVoiceCallAnswersNo() {
        String invitation = invite(1);
        Activity screen = callScreen(TRTCAudioCallActivity.class);
        // Hanging up before accepting counts as a rejection of the invitation.
        screen.findViewById(R.id.btnHangup).performClick();
        idle();
        assertEquals(Cloud.REJECTED, Cloud.state(invitation));
        assertTrue(screen.isFinishing());
        assertFalse(Constant.isCalling);
    }

    @Test
    public void farSideCancelClosesTheScreen() {
        String invitation = invite(2);
        Activity screen = callScreen(TRTCVideoCallActivity.class);
        Cloud.endInvitation(invitation, Cloud.CANCELLED);
        waitFor(screen::isFinishing);
        // The accept button is still shown: the screen closed while the call was unanswered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAccept).getVisibility());
        assertFalse(Constant.isCalling);
    }

    @Test
    public void notificationOpensTheVideoCallScreen() {
        TRTCVideoCallActivity.UserInfo caller = new TRTCVideoCallActivity.UserInfo();
        caller.userName = "李明";
        // startVideoCall posts notification 1, whose full-screen intent must open the video call
        // screen showing the caller's name.
        startService(PARENT).startVideoCall("李明", new TRTCVideoCallActivity.UserInfo(), caller);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("channel_video", notification.getChannelId());
        Intent opens = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(TRTCVideoCallActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(texts(launch(TRTCVideoCallActivity.class, opens).getWindow().getDecorView()).contains("李明"));
        // Waits for the login begun by startService before the test ends.
        waitForLogin(PARENT);
    }
}
