/*
 * A service that starts AutoLaunchActivity in a new task as soon as it is created. Start commands
 * only log and fall back to the Service defaults, and binding returns null, so no client can bind
 * to it.
 */
package com.fennetix.androidapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fennetix.androidapp.vpn.AutoLaunchActivity;

public class StartAppService extends Service {

    private static final String TAG = StartAppService.class.getSimpleName();

    @Override
    public void onCreate() {
       super.onCreate();
        Log.d("TAG", "Service created.");
        final Intent startIntent = new Intent(getBaseContext(), AutoLaunchActivity.class);
        // A service is not an activity, so it can only start an activity by setting
        // FLAG_ACTIVITY_NEW_TASK.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        Log.d("TAG", "App Start Service started."); //debug
        // Returns the platform's default restart mode for the service.
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
