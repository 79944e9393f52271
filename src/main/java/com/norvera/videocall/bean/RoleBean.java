/*
 * Role answer: the parent's name besides code and message.
 */
package com.norvera.videocall.bean;

public class RoleBean extends BaseBean {
    private String parentName;

    public String getParentName() {
        return parentName;
    }
}
