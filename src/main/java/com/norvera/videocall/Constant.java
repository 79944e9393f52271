package com.norvera.videocall;

public class Constant {
    /**
     * Set when FloatDialog sends the user to the permission page; MainActivity then asks for
     * background running once the user is back.
     */
    public static boolean isRequestBgPermission = false;

    /**
     * True while a call is under way.
     */
    public static boolean isCalling = false;
}
