// The link CallService and RemoteService keep to each other (each restarts the other when it drops).
package com.norvera.videocall.aidl;

interface IMyAidlInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);

    String getServiceName();
}
