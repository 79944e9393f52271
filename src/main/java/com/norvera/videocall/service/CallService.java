/*
 * Keeps a calling session logged in and turns incoming call invitations into call screens. On
 * creation it posts for app configuration (app id and user signature) and retries every 5 seconds
 * on a network error, a non-"0" code or a failure. On success it restarts a one-second tick count
 * on the main-looper handler and logs into the shared TRTCCalling instance. Once the count passes
 * its limit, and neither a logout flag nor a running call holds it back, it logs out and loads the
 * configuration again, closing the loop. An invitation triggers a second post for the caller's
 * name and photo, then opens MainActivity and the matching call screen, while CallService and
 * RemoteService bind to each other so each restarts the other when the link drops.
 */
package com.norvera.videocall.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvera.videocall.Constant;
import com.norvera.videocall.R;
import com.norvera.videocall.aidl.IMyAidlInterface;
import com.norvera.videocall.bean.ConfigBean;
import com.norvera.videocall.bean.StudentBean;
import com.norvera.videocall.model.TRTCCalling;
import com.norvera.videocall.model.TRTCCallingDelegate;
import com.norvera.videocall.model.impl.TRTCCallingImpl;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.ui.activity.MainActivity;
import com.norvera.videocall.ui.audio.TRTCAudioCallActivity;
import com.norvera.videocall.ui.video.TRTCVideoCallActivity;
import com.norvera.videocall.util.SPUtil;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvibex.common.bgstart.library.impl.BgStart;

public class CallService extends Service {
    private static final String TAG = "CallService";

    private static final long effectiveTime = 3 * 60;

    /**
     * WHAT_COUNT is the tick that re-posts itself every second. WHAT_RELOAD only calls
     * loadAppConfig, after the 5-second retry delay.
     */
    private static final int WHAT_COUNT = 0;
    private static final int WHAT_RELOAD = 1;
    /**
     * Seconds since the last successful configuration load. The success path of loadAppConfig
     * resets it to 0, and each WHAT_COUNT message adds one.
     */
    private long countTime;

    /**
     * Public static flag. While it is true, an expired count stops ticking. The next
     * onStartCommand clears it and loads the configuration again.
     */
    public static boolean isLogout = false;

    private TRTCCalling mTRTCCalling;

    /**
     * Bound to the main looper, so ticks and reloads are handled on the main thread whichever
     * thread posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_COUNT) {
                countTime++;
                // 计时单位为秒，超过 179 天视为签名过期
                if (countTime > 15465600L) {
                    Log.i(TAG, "handleMessage: 签名过期");

                    // 已退出登录时不再处理
                    if (isLogout) {
                        Log.i(TAG, "handleMessage: 已退出登录");
                        // Returning without re-posting ends the tick chain. Only a later
                        // successful loadAppConfig starts it again.
                        return;
                    }

                    // 正在通话时，稍后再检查
                    if (Constant.isCalling) {
                        Log.i(TAG, "handleMessage: 正在通话...");
                        // countTime keeps rising while a call runs, so every tick takes the expiry
                        // branch again until Constant.isCalling turns false.
                        handler.sendEmptyMessageDelayed(WHAT_COUNT, 1000);
                        return;
                    }

                    // 重新获取签名
                    mTRTCCalling.logout(new TRTCCalling.ActionCallBack() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "onError: 退出登录失败，code = " + errCode + ", msg = " + errMsg);
                            loadAppConfig();
                        }

                        @Override
                        public void onSuccess() {
                            Log.i(TAG, "onSuccess: 退出登录，重新获取签名");
                            loadAppConfig();
                        }
                    });
                } else {
                    // Below the limit, the next tick is simply scheduled one second later.
                    handler.sendEmptyMessageDelayed(WHAT_COUNT, 1000);
                }
            } else if (msg.what == WHAT_RELOAD) {
                loadAppConfig();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: CallService 启动");

        // Login follows asynchronously, once the configuration request succeeds.
        loadAppConfig();

        // 启动后台守护进程
        startService(new Intent(this, RemoteService.class));
        // RemoteService binds back to this service in its own onCreate, so each side holds a
        // connection to the other and reacts when it drops.
        bindService(new Intent(this, RemoteService.class), connection,
            BIND_IMPORTANT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A start while isLogout is set clears the flag and runs the full configuration-and-login
        // cycle again.
        if (isLogout) {
            isLogout = false;
            loadAppConfig();
        }
        // 系统将尝试重新创建该服务，并且 onStartCommand() 将收到空 Intent，除非有待传送的 Intent。在此情况下，将使用这些 Intent。
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The delegate is detached, but mTRTCCalling keeps its reference, so a later
        // initTRTCCallingData in this instance skips adding the delegate. Queued ticks and reloads
        // and the binding to RemoteService are released.
        if (mTRTCCalling != null) {
            mTRTCCalling.removeDelegate(mTRTCCallingDelegate);
        }
        handler.removeCallbacksAndMessages(null);
        unbindService(connection);
    }

    /**
     * The shared instance is fetched and the delegate registered only the first time. Every call
     * logs in again with the user id from SPUtil and the newly fetched signature, passing no
     * callback.
     */
    private void initTRTCCallingData(int appId, String userSign) {
        if (mTRTCCalling == null) {
            mTRTCCalling = TRTCCallingImpl.sharedInstance(this);
            mTRTCCalling.addDelegate(mTRTCCallingDelegate);
        }
        mTRTCCalling.login(appId, SPUtil.readUserId(), userSign, null);
    }

    /**
     * Only onInvited acts. Every other callback is left empty, so call progress is handled
     * elsewhere.
     */
    private final TRTCCallingDelegate mTRTCCallingDelegate = new TRTCCallingDelegate() {
        @Override
        public void onError(final int errCode, final String errMsg) {
        }

        @Override
        public void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int type) {
            Log.i(TAG, "onInvited: 收到邀请，userId = " + sponsor);
            // The call type is passed through so that startCall can choose between the video and
            // audio screens.
            CallService.this.getStudentInfo(sponsor, type);
        }

        @Override
        public void onNoResp(String userId) {
        }

        @Override
        public void onLineBusy(String userId) {
        }

        @Override
        public void onCallingCancel() {
        }

        @Override
        public void onCallingTimeout() {
        }

        @Override
        public void onGroupCallInviteeListUpdate(List<String> userIdList) {
        }

        @Override
        public void onReject(String userId) {
        }

        @Override
        public void onCallEnd() {
        }

        @Override
        public void onUserEnter(String userId) {
        }

        @Override
        public void onUserLeave(String userId) {
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
        }

        @Override
        public void onUserVoiceVolume(Map<String, Integer> volumeMap) {

        }

        @Override
        public void onUserAudioAvailable(String userId, boolean isVideoAvailable) {

        }

        @Override
        public void onStatistics(TRTCStatistics statistics) {

        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getServiceName is a binder call, so it can throw RemoteException. That is only
            // printed here.
            IMyAidlInterface aidl = IMyAidlInterface.Stub.asInterface(service);
            try {
                Log.e(TAG, "connected with " + aidl.getServiceName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: 连接断开，重新启动 RemoteService");
            // 启动后台守护进程
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(CallService.this, RemoteService.class));
            } else {
                startService(new Intent(CallService.this, RemoteService.class));
            }
            // The same connection object is bound again, so a later drop runs this restart again.
            bindService(new Intent(CallService.this, RemoteService.class), connection,
                BIND_IMPORTANT);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind. The peer only uses it to read the class name it
        // logs.
        return new MyBinder();
    }

    private static class MyBinder extends IMyAidlInterface.Stub {

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }

        @Override
        public String getServiceName() throws RemoteException {
            return CallService.class.getName();
        }
    }

    /**
     * Shows a full-screen, maximum-priority call notification for an incoming video call. Tapping
     * it opens the video screen with the same extras that startCall builds for a video call.
     */
    public void startVideoCall(String title, TRTCVideoCallActivity.UserInfo userMe,
        TRTCVideoCallActivity.UserInfo caller) {
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0. This channel id must match the one given to the builder
        // below, or the notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("channel_video", "video", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // 发消息前先取消所有通知
        notificationManager.cancelAll();

        Intent intent = new Intent(this, TRTCVideoCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TRTCVideoCallActivity.TYPE_BEING_CALLED);
        intent.putExtra("self_info", userMe);
        intent.putExtra("beingcall_user_model", caller);
        intent.putExtra("other_inviting_user_model",
            new TRTCVideoCallActivity.IntentParams(null));

        // Request code 0 with FLAG_UPDATE_CURRENT means a later invitation overwrites the extras
        // of the pending intent already issued.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 设置通知的基本信息：icon、标题、内容
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "channel_video")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText("正在邀请您进行视频通话")
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true);

        notificationManager.notify(1, builder.build());
    }


    /**
     * Posts the stored user id for the app id and signature. Every error path schedules
     * WHAT_RELOAD 5 seconds later, with no retry limit, and success restarts the expiry count
     * before logging in.
     */
    private void loadAppConfig() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", SPUtil.readUserId());
        OkHttpUtil.doPostForm("https://service.example/app/api/videoApp/getConfig", params, ConfigBean.class, new IRequest<ConfigBean>() {
            @Override
            public void onNetworkError() {
                handler.sendEmptyMessageDelayed(WHAT_RELOAD, 5000);
            }

            @Override
            public void onSuccess(ConfigBean bean) {
                // Only code "0" counts as success. Any other code is logged and retried like a
                // network error.
                if (!"0".equals(bean.getCode())) {
                    Log.i(TAG, "onSuccess: 签名获取失败，msg = " + bean.getMessage());
                    handler.sendEmptyMessageDelayed(WHAT_RELOAD, 5000);
                    return;
                }

                // The count restarts at zero, in place of any tick still queued, and begins before
                // login, so it runs even if login fails.
                countTime = 0;
                handler.removeMessages(WHAT_COUNT);
                handler.sendEmptyMessageDelayed(WHAT_COUNT, 1000);

                // Integer.parseInt throws NumberFormatException if the app id is not a decimal
                // integer.
                initTRTCCallingData(Integer.parseInt(bean.getAppId()), bean.getUserSign());
            }

            @Override
            public void onFailure(String message) {
                Log.i(TAG, "onFailure: 签名获取失败，msg = " + message);
                handler.sendEmptyMessageDelayed(WHAT_RELOAD, 5000);
            }
        });
    }

    /**
     * Looks up the inviting user's name and photo URL by user id. If the lookup fails in any way,
     * the invitation is only logged and no screen is opened.
     */
    private void getStudentInfo(String userId, int callType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", userId);
        OkHttpUtil.doPostForm("https://service.example/app/api/videoApp/getStudentPhoto", params, StudentBean.class,
            new IRequest<StudentBean>() {
                @Override
                public void onNetworkError() {
                    Log.e(TAG, "onNetworkError: 学生信息获取失败，网络不可用");
                }

                @Override
                public void onSuccess(StudentBean bean) {
                    if (!"0".equals(bean.getCode())) {
                        Log.e(TAG, "onNetworkError: 学生信息获取失败，msg = " + bean.getMessage());
                        return;
                    }

                    // userId and callType are captured from the enclosing call and used here once
                    // the response arrives.
                    startCall(userId, bean.getStudentName(), bean.getPhotoUrl(), callType);
                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "onNetworkError: 学生信息获取失败，msg = " + message);
                }
            });
    }

    /**
     * MainActivity is brought up first, and the call screen is opened on top of it.
     */
    private void startCall(String callerUserId, String callerUserName, String callerUserAvatar,
        int callType) {
        // The fromCallService extra marks this launch for MainActivity. The call screen is started
        // straight after it, so it opens on top.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromCallService", true);
        BgStart.getInstance()
            .startActivity(getApplicationContext(), intent, MainActivity.class.getName());

        // A video call opens the video screen and a voice call the audio screen. Any other type only
        // opens MainActivity.
        if (callType == TRTCCalling.TYPE_VIDEO_CALL) {
            // 视频通话
            // 自己
            TRTCVideoCallActivity.UserInfo userMe = new TRTCVideoCallActivity.UserInfo();
            // The own id is read from SPUtil, the same value used as the login user id.
            userMe.userId = SPUtil.readUserId();
            // 主动通话方
            TRTCVideoCallActivity.UserInfo caller = new TRTCVideoCallActivity.UserInfo();
            caller.userId = callerUserId;
            caller.userAvatar = callerUserAvatar;
            caller.userName = callerUserName;

            Intent innerIntent = new Intent(this, TRTCVideoCallActivity.class);
            innerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            innerIntent.putExtra("type", TRTCVideoCallActivity.TYPE_BEING_CALLED);
            innerIntent.putExtra("self_info", userMe);
            innerIntent.putExtra("beingcall_user_model", caller);
            innerIntent.putExtra("other_inviting_user_model",
                new TRTCVideoCallActivity.IntentParams(null));
            // These extras match those in startVideoCall, so the video screen opens the same way
            // from the notification and from here.
            BgStart.getInstance().startActivity(getApplicationContext(), innerIntent,
                TRTCVideoCallActivity.class.getName());
        } else if (callType == TRTCCalling.TYPE_AUDIO_CALL) {
            // 音频通话
            // 自己
            TRTCAudioCallActivity.UserInfo userMe = new TRTCAudioCallActivity.UserInfo();
            userMe.userId = SPUtil.readUserId();
            // 主动通话方
            TRTCAudioCallActivity.UserInfo caller = new TRTCAudioCallActivity.UserInfo();
            caller.userId = callerUserId;
            caller.userAvatar = callerUserAvatar;
            caller.userName = callerUserName;

            // This mirrors the video branch with the audio screen's own UserInfo, type constant
            // and IntentParams classes.
            Intent innerIntent = new Intent(this, TRTCAudioCallActivity.class);
            innerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            innerIntent.putExtra("type", TRTCAudioCallActivity.TYPE_BEING_CALLED);
            innerIntent.putExtra("self_info", userMe);
            innerIntent.putExtra("beingcall_user_model", caller);
            innerIntent.putExtra("other_inviting_user_model",
                new TRTCAudioCallActivity.IntentParams(null));
            BgStart.getInstance().startActivity(getApplicationContext(), innerIntent,
                TRTCAudioCallActivity.class.getName());
        }
    }
}
