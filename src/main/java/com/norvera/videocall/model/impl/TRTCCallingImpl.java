/*
 * A single shared instance per process that ties signalling invitations to a media room and passes
 * events to the registered delegates. login starts the signalling SDK and remembers the user and
 * signature. An invitation that names that user and carries call_type and room_id is stored as the
 * one pending call and reported through onInvited. accept enters the room with the stored values;
 * reject, the caller's cancel or a timeout clear them; the room's callbacks report users and hang
 * up when the last remote user leaves. mInviteId and mIsInRoom together form the call state that
 * each action checks.
 */
package com.norvera.videocall.model.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norvera.videocall.Constant;
import com.norvera.videocall.model.TRTCCalling;
import com.norvera.videocall.model.TRTCCallingDelegate;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calling model over the platform's signalling (V2TIM) and media rooms (TRTC). An invitation's
 * data is JSON naming the call type (1 voice, 2 video) and the room: {"call_type":2,"room_id":1}.
 */
public class TRTCCallingImpl implements TRTCCalling {
    private static final String TAG = "TRTCCallingImpl";
    /**
     * Created on the first sharedInstance call, under that method's lock.
     */
    private static TRTCCallingImpl sInstance;

    private final Context mContext;
    private final TRTCCloud mTRTCCloud;
    /**
     * Copy-on-write, so a delegate can remove itself while a notification loop is running.
     */
    private final List<TRTCCallingDelegate> mDelegates = new CopyOnWriteArrayList<>();
    /**
     * Saved by login and reused by accept to build the room parameters.
     */
    private int mSdkAppId;
    private String mUserId;
    private String mUserSig;

    /** The invitation being answered or the call under way; null when there is none. */
    private String mInviteId;
    /**
     * Taken from the invitation's JSON. accept uses it to choose the video or audio scene.
     */
    private int mCallType;
    private int mRoomId;
    /**
     * True from accept until endCall. While it is true, reject does nothing, and cancel or timeout
     * of the invitation is ignored.
     */
    private boolean mIsInRoom;
    /**
     * Remote users now in the room. It is a set, so a repeated enter counts once.
     */
    private final Set<String> mRemoteUsers = new HashSet<>();

    public static synchronized TRTCCallingImpl sharedInstance(Context context) {
        if (sInstance == null) {
            // Holds the application context, never the activity that is passed in.
            sInstance = new TRTCCallingImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    private TRTCCallingImpl(Context context) {
        mContext = context;
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        // Both listeners are registered once, here. Invitations that arrive before login succeeds
        // are still dropped, because mUserId is null.
        mTRTCCloud.setListener(mTRTCCloudListener);
        V2TIMManager.getSignalingManager().addSignalingListener(mSignalingListener);
    }

    @Override
    public void addDelegate(TRTCCallingDelegate delegate) {
        mDelegates.add(delegate);
    }

    @Override
    public void removeDelegate(TRTCCallingDelegate delegate) {
        mDelegates.remove(delegate);
    }

    @Override
    public void login(int sdkAppId, String userId, String userSig, ActionCallBack callback) {
        // mSdkAppId is set before the login result arrives, so it keeps the last id passed even if
        // login fails.
        mSdkAppId = sdkAppId;
        V2TIMManager.getInstance().initSDK(mContext, sdkAppId, null);
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "login: " + userId);
                // mUserId is set only on success, and only then are invitations let through.
                mUserId = userId;
                mUserSig = userSig;
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "login failed, code = " + code + ", msg = " + desc);
                if (callback != null) callback.onError(code, desc);
            }
        });
    }

    @Override
    public void logout(ActionCallBack callback) {
        // Ends any call before signing out, without sending onCallEnd to the delegates.
        endCall();
        V2TIMManager.getInstance().logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // Cleared only on a successful logout; after an error, the user stays signed in
                // here.
                mUserId = null;
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                if (callback != null) callback.onError(code, desc);
            }
        });
    }

    @Override
    public void accept() {
        // Needs a pending invitation and no room yet, so a second tap does nothing.
        if (mInviteId == null || mIsInRoom) return;
        V2TIMManager.getSignalingManager().accept(mInviteId, null, null);
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = mUserId;
        params.userSig = mUserSig;
        params.roomId = mRoomId;
        // Marked before the room reports back. A failed entry is undone by onEnterRoom's endCall.
        mIsInRoom = true;
        // For example, call_type 2 gives the video-call scene, and any other value gives the
        // audio-call scene.
        mTRTCCloud.enterRoom(params, mCallType == TYPE_VIDEO_CALL
                ? TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL : TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        // Local audio starts for both call types; the camera starts only through openCamera.
        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
    }

    @Override
    public void reject() {
        // Once the room has been entered, reject does nothing and hangup is the way out.
        if (mInviteId == null || mIsInRoom) return;
        V2TIMManager.getSignalingManager().reject(mInviteId, null, null);
        endCall();
    }

    @Override
    public void hangup() {
        // Before accept, hanging up means rejecting, which notifies no delegate.
        if (!mIsInRoom) {
            reject();
            return;
        }
        endCall();
        // Also reached when the last remote user leaves, so onCallEnd covers both endings.
        for (TRTCCallingDelegate delegate : mDelegates) delegate.onCallEnd();
    }

    @Override
    public void openCamera(boolean isFrontCamera, TXCloudVideoView txCloudVideoView) {
        mTRTCCloud.startLocalPreview(isFrontCamera, txCloudVideoView);
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView txCloudVideoView) {
        mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
    }

    /**
     * Leaves the room if in one and forgets the invitation.
     */
    private void endCall() {
        // The media is stopped only when in a room, but the rest of the state is reset either way.
        if (mIsInRoom) {
            mTRTCCloud.stopLocalPreview();
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.exitRoom();
        }
        mIsInRoom = false;
        mRemoteUsers.clear();
        mInviteId = null;
        // Shared flag: set when an invitation is stored and cleared here.
        Constant.isCalling = false;
    }

    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            // Only invitations that list this signed-in user get past this point.
            if (mUserId == null || inviteeList == null || !inviteeList.contains(mUserId)) return;
            int callType;
            int roomId;
            try {
                // For example, data {"call_type":2,"room_id":1} gives a video call in room 1.
                // Missing or malformed data is logged and dropped, with no reply.
                JSONObject json = new JSONObject(data);
                callType = json.getInt("call_type");
                roomId = json.getInt("room_id");
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "onReceiveNewInvitation: not a call, data = " + data);
                return;
            }
            // Parsing runs first, so only real call invitations get the busy reply, and the
            // pending call is kept.
            if (mInviteId != null) { // 忙线
                V2TIMManager.getSignalingManager().reject(inviteID, "line_busy", null);
                return;
            }
            mInviteId = inviteID;
            mCallType = callType;
            mRoomId = roomId;
            Constant.isCalling = true;
            for (TRTCCallingDelegate delegate : mDelegates) {
                // isFromGroup is true when groupID is non-empty.
                delegate.onInvited(inviter, inviteeList, !TextUtils.isEmpty(groupID), callType);
            }
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            // Only the pending invitation counts, and not once it has been accepted. With no
            // pending call, equals(null) is false, so the event is ignored.
            if (!inviteID.equals(mInviteId) || mIsInRoom) return;
            endCall();
            for (TRTCCallingDelegate delegate : mDelegates) delegate.onCallingCancel();
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            if (!inviteID.equals(mInviteId) || mIsInRoom) return;
            endCall();
            for (TRTCCallingDelegate delegate : mDelegates) delegate.onCallingTimeout();
        }
    };

    private final TRTCCloudListener mTRTCCloudListener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            // A non-negative result means the room was entered. A negative result is passed on as
            // the error code, then onCallEnd follows so screens close.
            if (result >= 0) return;
            endCall();
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onError((int) result, "进入通话房间失败");
                delegate.onCallEnd();
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            mRemoteUsers.add(userId);
            for (TRTCCallingDelegate delegate : mDelegates) delegate.onUserEnter(userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            mRemoteUsers.remove(userId);
            for (TRTCCallingDelegate delegate : mDelegates) delegate.onUserLeave(userId);
            // 一对一通话：对方离开即结束
            if (mRemoteUsers.isEmpty()) hangup();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            for (TRTCCallingDelegate delegate : mDelegates) delegate.onUserVideoAvailable(userId, available);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            for (TRTCCallingDelegate delegate : mDelegates) delegate.onUserAudioAvailable(userId, available);
        }
    };
}
