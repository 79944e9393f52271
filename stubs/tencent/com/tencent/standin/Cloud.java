/*
 * STAND-IN for Tencent's cloud (the IM signalling service and the TRTC rooms) and for the far side
 * of a call, a student terminal. Tencent's SDKs are served, but their engines are native Android
 * libraries that cannot load on a JVM, and their cloud can't be reached from here. This in-process
 * cloud routes for real between the stand-in SDK classes and the far side: logins are checked
 * against the app's secret key, an invitation reaches only the logged-in user it names, answers,
 * cancels and room entries and exits reach the other side. No media is carried.
 */
package com.tencent.standin;

import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Cloud {
    public static final int ERR_USER_SIG_INVALID = 70003;
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_INVALID_INVITE_ID = 8010;

    /** What an invitation has come to. */
    public static final String PENDING = "pending", ACCEPTED = "accepted", REJECTED = "rejected",
            CANCELLED = "cancelled", TIMEOUT = "timeout";

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<Integer, String> secretKeys = new HashMap<>();
    private static final Map<String, List<V2TIMSignalingListener>> online = new HashMap<>();
    private static final Map<String, Invitation> invitations = new HashMap<>();
    private static final Map<Integer, Map<String, Member>> rooms = new HashMap<>();

    private static final class Invitation {
        final String inviter, invitee, data;
        String state = PENDING;

        Invitation(String inviter, String invitee, String data) {
            this.inviter = inviter;
            this.invitee = invitee;
            this.data = data;
        }
    }

    private static final class Member {
        final TRTCCloudListener listener; // null for the far side
        boolean video, audio;

        Member(TRTCCloudListener listener) {
            this.listener = listener;
        }
    }

    private Cloud() {
    }

    // ---- the console and the server-side signature ----

    /** Creates an application, as the console does; its secret key signs the users' UserSigs. */
    public static synchronized void createApp(int sdkAppId, String secretKey) {
        secretKeys.put(sdkAppId, secretKey);
    }

    /** The UserSig a server computes for a user: an HMAC of app id and user id with the secret key. */
    public static String genUserSig(int sdkAppId, String secretKey, String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((sdkAppId + ":" + userId).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean verify(int sdkAppId, String userId, String userSig) {
        String key = secretKeys.get(sdkAppId);
        return key != null && userId != null && !userId.isEmpty() && genUserSig(sdkAppId, key, userId).equals(userSig);
    }

    // ---- signalling, for the stand-in SDK ----

    public static synchronized int login(int sdkAppId, String userId, String userSig, List<V2TIMSignalingListener> listeners) {
        if (!verify(sdkAppId, userId, userSig)) return ERR_USER_SIG_INVALID;
        online.put(userId, listeners);
        return 0;
    }

    public static synchronized void logout(String userId) {
        online.remove(userId);
    }

    /** The invitee's answer; only a pending invitation of that invitee can be answered. */
    public static synchronized int answer(String inviteId, String invitee, boolean accept) {
        Invitation invitation = invitations.get(inviteId);
        if (invitee == null || !online.containsKey(invitee)) return ERR_NOT_LOGGED_IN;
        if (invitation == null || !invitation.invitee.equals(invitee) || !PENDING.equals(invitation.state)) {
            return ERR_INVALID_INVITE_ID;
        }
        invitation.state = accept ? ACCEPTED : REJECTED;
        return 0;
    }

    // ---- rooms, for the stand-in SDK ----

    public static synchronized int enterRoom(int sdkAppId, String userId, String userSig, int roomId, TRTCCloudListener listener) {
        if (!verify(sdkAppId, userId, userSig)) return -ERR_USER_SIG_INVALID;
        join(roomId, userId, new Member(listener));
        return 0;
    }

    /** The member's camera or microphone turned on or off; the others see it. */
    public static synchronized void publish(int roomId, String userId, boolean video, boolean audio) {
        Member member = rooms.getOrDefault(roomId, Collections.emptyMap()).get(userId);
        if (member == null) return;
        boolean videoChanged = member.video != video, audioChanged = member.audio != audio;
        member.video = video;
        member.audio = audio;
        for (Map.Entry<String, Member> other : rooms.get(roomId).entrySet()) {
            TRTCCloudListener l = other.getValue().listener;
            if (l == null || other.getKey().equals(userId)) continue;
            if (videoChanged) main.post(() -> l.onUserVideoAvailable(userId, video));
            if (audioChanged) main.post(() -> l.onUserAudioAvailable(userId, audio));
        }
    }

    public static synchronized void exitRoom(int roomId, String userId) {
        Map<String, Member> room = rooms.get(roomId);
        if (room == null || room.remove(userId) == null) return;
        for (Member other : room.values()) {
            if (other.listener != null) main.post(() -> other.listener.onRemoteUserLeaveRoom(userId, 0));
        }
        if (room.isEmpty()) rooms.remove(roomId);
    }

    /** A second entry of the same user replaces the first. */
    private static void join(int roomId, String userId, Member member) {
        exitRoom(roomId, userId);
        Map<String, Member> room = rooms.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
        for (Map.Entry<String, Member> e : room.entrySet()) {
            String otherId = e.getKey();
            Member other = e.getValue();
            if (other.listener != null) main.post(() -> other.listener.onRemoteUserEnterRoom(userId));
            if (member.listener != null) {
                main.post(() -> member.listener.onRemoteUserEnterRoom(otherId));
                if (other.video) main.post(() -> member.listener.onUserVideoAvailable(otherId, true));
                if (other.audio) main.post(() -> member.listener.onUserAudioAvailable(otherId, true));
            }
        }
        room.put(userId, member);
        if (member.listener != null) main.post(() -> member.listener.onEnterRoom(1));
    }

    // ---- the far side: a student terminal ----

    /** Invites a user; null when that user is not logged in. data names the call type and room. */
    public static synchronized String invite(String inviter, String invitee, String data) {
        List<V2TIMSignalingListener> listeners = online.get(invitee);
        if (listeners == null) return null;
        String inviteId = UUID.randomUUID().toString();
        invitations.put(inviteId, new Invitation(inviter, invitee, data));
        List<String> invitees = Collections.singletonList(invitee);
        for (V2TIMSignalingListener l : listeners) {
            main.post(() -> l.onReceiveNewInvitation(inviteId, inviter, null, invitees, data));
        }
        return inviteId;
    }

    /** The inviter gives up (CANCELLED) or nobody answered in time (TIMEOUT). */
    public static synchronized boolean endInvitation(String inviteId, String how) {
        Invitation invitation = invitations.get(inviteId);
        if (invitation == null || !PENDING.equals(invitation.state)) return false;
        invitation.state = how;
        for (V2TIMSignalingListener l : online.getOrDefault(invitation.invitee, Collections.emptyList())) {
            if (TIMEOUT.equals(how)) {
                main.post(() -> l.onInvitationTimeout(inviteId, Collections.singletonList(invitation.invitee)));
            } else {
                main.post(() -> l.onInvitationCancelled(inviteId, invitation.inviter, invitation.data));
            }
        }
        return true;
    }

    /** The invitation's state: PENDING, ACCEPTED, REJECTED, CANCELLED or TIMEOUT; null if unknown. */
    public static synchronized String state(String inviteId) {
        Invitation invitation = invitations.get(inviteId);
        return invitation == null ? null : invitation.state;
    }

    /** The far side in a room, sending video and audio or audio alone. */
    public static synchronized void enterRoom(int roomId, String userId, boolean video) {
        join(roomId, userId, new Member(null));
        publish(roomId, userId, video, true);
    }

    /** Who is in the room, and what each one sends ("video", "audio"). */
    public static synchronized Map<String, List<String>> members(int roomId) {
        Map<String, List<String>> members = new LinkedHashMap<>();
        rooms.getOrDefault(roomId, Collections.emptyMap()).forEach((id, m) -> {
            List<String> media = new ArrayList<>();
            if (m.video) media.add("video");
            if (m.audio) media.add("audio");
            members.put(id, media);
        });
        return members;
    }

    /** Forgets everything, as a fresh cloud. */
    public static synchronized void reset() {
        secretKeys.clear();
        online.clear();
        invitations.clear();
        rooms.clear();
    }
}
