/*
 * Logout answer: only the shared code and message fields.
 */
package com.norvera.videocall.bean;

public class LogoutBean extends BaseBean {
}
