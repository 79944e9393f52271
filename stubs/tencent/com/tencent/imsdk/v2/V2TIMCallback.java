/* STAND-IN for the IM SDK's V2TIMCallback (see com.tencent.standin.Cloud). */
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
