package com.norvera.videocall.bean;

/**
 * The calling platform's app id and the user's signature.
 */
public class ConfigBean extends BaseBean {
    private String appId;
    private String userSign;

    public String getAppId() {
        return appId;
    }

    public String getUserSign() {
        return userSign;
    }
}
