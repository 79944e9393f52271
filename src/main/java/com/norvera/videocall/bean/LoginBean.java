/*
 * Login answer: only the shared code and message fields.
 */
package com.norvera.videocall.bean;

public class LoginBean extends BaseBean {
}
