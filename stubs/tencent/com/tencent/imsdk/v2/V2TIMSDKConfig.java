/* STAND-IN for the IM SDK's V2TIMSDKConfig (see com.tencent.standin.Cloud); nothing is configured. */
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
}
