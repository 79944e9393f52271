/* STAND-IN for the IM SDK's V2TIMSignalingListener (see com.tencent.standin.Cloud). */
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * Lacks the SDK's invitee-accepted and invitee-rejected callbacks.
 */
public abstract class V2TIMSignalingListener {
    public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
    }

    public void onInvitationCancelled(String inviteID, String inviter, String data) {
    }

    public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
    }
}
