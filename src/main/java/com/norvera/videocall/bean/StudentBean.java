/*
 * Student answer: the student's name and photo URL, besides the code and message.
 */
package com.norvera.videocall.bean;

public class StudentBean extends BaseBean {
    private String studentName;
    private String photoUrl;

    public String getStudentName() {
        return studentName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
