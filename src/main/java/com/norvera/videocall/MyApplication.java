package com.norvera.videocall;

import android.app.Application;

public class MyApplication extends Application {
    /**
     * The application context for code that has none of its own (OkHttpUtil, SPUtil, GlideUtil).
     */
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
