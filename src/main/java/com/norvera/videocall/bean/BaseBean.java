package com.norvera.videocall.bean;

/**
 * The fields every backend answer has: code "0" is success, otherwise message says why.
 */
public class BaseBean {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
