/*
 * Counterpart to CallService: it binds to CallService when created. Whenever that connection
 * drops, it starts CallService again, as a foreground start from Android 8.0, and binds again. Its
 * binder only reports its class name, which CallService logs when it connects.
 */
package com.norvera.videocall.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norvera.videocall.aidl.IMyAidlInterface;

public class RemoteService extends Service {
    private static final String TAG = "RemoteService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: RemoteService 启动");

        // 绑定 CallService
        bindService(new Intent(this, CallService.class), connection,
            BIND_IMPORTANT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binding is released here, so a destroyed instance does not keep CallService bound.
        unbindService(connection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IMyAidlInterface aidl = IMyAidlInterface.Stub.asInterface(service);
            try {
                Log.e(TAG, "connected with " + aidl.getServiceName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: 连接断开，重新启动 CallService");
            // 重新启动 CallService
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Starting CallService again runs its onStartCommand, which reloads configuration
                // if isLogout is set.
                startForegroundService(new Intent(RemoteService.this, CallService.class));
            } else {
                startService(new Intent(RemoteService.this, CallService.class));
            }
            // The same connection object is reused, so every later drop repeats this restart.
            bindService(new Intent(RemoteService.this, CallService.class), connection,
                BIND_IMPORTANT);
        }
    };

    private static class MyBinder extends IMyAidlInterface.Stub {

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }

        @Override
        public String getServiceName() throws RemoteException {
            return RemoteService.class.getName();
        }
    }
}
