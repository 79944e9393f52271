/*
 * Keeps the signed-in user's id, name, signature and avatar, plus two boolean flags, in the app's
 * default SharedPreferences reached through MyApplication.instance. Private overloaded save and
 * read helpers choose the typed put or get from the argument's static type. The public accessors
 * fix the key and default for each setting. Every write goes through apply(), so it shows in
 * memory at once and reaches disk in the background.
 */
package com.norvera.videocall.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvera.videocall.MyApplication;

/**
 * SPUtil SharedPreferences工具
 *
 */
public class SPUtil {

    /**
     * These strings are the stored key names; renaming one leaves values saved under the old name
     * unreadable through these accessors.
     */
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_USER_NAME = "USER_NAME";
    private static final String KEY_USER_SIG = "USER_SIG";
    private static final String KEY_USER_AVATAR = "USER_AVATAR";
    private static final String KEY_IS_FIRST_RUN = "IS_FIRST_RUN";
    private static final String KEY_IS_REQUEST_BG = "IS_REQUEST_BG";

    /**
     * The overload is picked at compile time by the value's type, and reading a key back with a
     * different type makes SharedPreferences throw ClassCastException, so each key must keep one
     * type.
     */
    private static void save(String key, boolean data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.putBoolean(key, data);
        editor.apply();
    }

    private static void save(String key, float data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.putFloat(key, data);
        editor.apply();
    }

    private static void save(String key, int data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.putInt(key, data);
        editor.apply();
    }

    private static void save(String key, long data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.putLong(key, data);
        editor.apply();
    }

    /**
     * Passing null to putString removes the key, so saveUserId(null) makes readUserId return ""
     * afterwards.
     */
    private static void save(String key, String data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.putString(key, data);
        editor.apply();
    }

    private static boolean read(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getBoolean(key, defaultValue);
    }

    private static float read(String key, float defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getFloat(key, defaultValue);
    }

    private static int read(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getInt(key, defaultValue);
    }

    private static long read(String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getLong(key, defaultValue);
    }

    /**
     * The default is returned whenever the key is absent, including after clearAll.
     */
    private static String read(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getString(key, defaultValue);
    }

    private static boolean contains(String key) {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).contains(key);
    }

    private static void clear(String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Clears every entry in the default preferences file, not only these keys, so readIsFirstRun
     * reports true again and readIsRequestBg false.
     */
    public static void clearAll() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit();
        editor.clear();
        editor.apply();
    }

    public static void saveUserId(String id) {
        save(KEY_USER_ID, id);
    }

    public static String readUserId() {
        // An empty-string default lets callers check isEmpty() for "no user saved" without
        // guarding against null.
        return read(KEY_USER_ID, "");
    }

    public static void saveUserName(String name){
        save(KEY_USER_NAME, name);
    }

    public static String readUserName(){
        return read(KEY_USER_NAME, "");
    }

    public static  void saveUserSig(String sig){
        save(KEY_USER_SIG, sig);
    }

    public static String readUserSig(){
        return read(KEY_USER_SIG, "");
    }

    public static void saveUserAvatar(String avatar) {
        save(KEY_USER_AVATAR, avatar);
    }

    public static String readUserAvatar() {
        return read(KEY_USER_AVATAR, "");
    }

    public static void saveIsFirstRun(boolean is) {
        save(KEY_IS_FIRST_RUN, is);
    }

    /**
     * Defaults to true, so a fresh install counts as a first run until saveIsFirstRun(false) is
     * stored.
     */
    public static boolean readIsFirstRun() {
        return read(KEY_IS_FIRST_RUN, true);
    }

    public static void saveIsRequestBg(boolean is) {
        save(KEY_IS_REQUEST_BG, is);
    }

    public static boolean readIsRequestBg() {
        // Defaults to false, so the flag stays off until saveIsRequestBg(true) has been written.
        return read(KEY_IS_REQUEST_BG, false);
    }
}
