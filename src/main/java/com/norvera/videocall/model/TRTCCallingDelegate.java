package com.norvera.videocall.model;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a call tells its listeners, on the main thread. Outgoing and group calls are not made by
 * this app: onNoResp, onLineBusy, onReject and onGroupCallInviteeListUpdate are declared for them,
 * as are the volume, statistics and quality reports, and never fired.
 */
public interface TRTCCallingDelegate {
    default void onError(int errCode, String errMsg) { }

    /**
     * An invitation; type is TRTCCalling.TYPE_AUDIO_CALL or TYPE_VIDEO_CALL.
     */
    default void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int type) { }

    default void onNoResp(String userId) { }

    default void onLineBusy(String userId) { }

    /** The inviter cancelled before an answer. */
    default void onCallingCancel() { }

    /** Nobody answered in time. */
    default void onCallingTimeout() { }

    default void onGroupCallInviteeListUpdate(List<String> userIdList) { }

    default void onReject(String userId) { }

    /** The call under way ended: the other side left, or we hung up. */
    default void onCallEnd() { }

    default void onUserEnter(String userId) { }

    default void onUserLeave(String userId) { }

    default void onUserVideoAvailable(String userId, boolean isVideoAvailable) { }

    default void onUserVoiceVolume(Map<String, Integer> volumeMap) { }

    default void onUserAudioAvailable(String userId, boolean isVideoAvailable) { }

    default void onStatistics(TRTCStatistics statistics) { }

    default void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) { }
}
