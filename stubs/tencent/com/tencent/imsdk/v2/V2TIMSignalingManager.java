/* STAND-IN for the IM SDK's V2TIMSignalingManager (see com.tencent.standin.Cloud). */
package com.tencent.imsdk.v2;

import com.tencent.standin.Cloud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMSignalingManager {
    final List<V2TIMSignalingListener> listeners = new CopyOnWriteArrayList<>();

    public void addSignalingListener(V2TIMSignalingListener listener) {
        listeners.add(listener);
    }

    public void accept(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, true, callback);
    }

    public void reject(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, false, callback);
    }

    /**
     * The data argument is dropped, whereas the SDK sends it to the inviter along with the answer.
     */
    private void answer(String inviteID, boolean accept, V2TIMCallback callback) {
        int code = Cloud.answer(inviteID, V2TIMManager.getInstance().getLoginUser(), accept);
        V2TIMManager.deliver(callback, code);
    }
}
