/*
 * On the boot-completed broadcast, reads the auto-start setting from the app's private shared
 * preferences and, when it equals 1, launches AutoLaunchActivity in a new task.
 */
package com.fennetix.androidapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fennetix.androidapp.utils.Const;
import com.fennetix.androidapp.vpn.AutoLaunchActivity;

/**
 * BroadcastReceiver which starts AutoLaunchActivity on boot completed.
 */
public class BootUpReceiver extends BroadcastReceiver {
    private SharedPreferences prefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            prefs = context.getSharedPreferences(Const.APP_PACKAGE_NAME, Context.MODE_PRIVATE);
            // The default of 1 means auto-start is on until a value has been stored; any other
            // stored number skips the launch.
            final int autoLoad = prefs.getInt(Const.PREF_AUTO_START, 1);
            Log.i("FenneTix App", "Autoload-"+autoLoad);
            if(autoLoad == 1) {
                Log.i("FenneTix APP", "Start Service");
                Intent launchIntent = new Intent(context, AutoLaunchActivity.class);
                // A receiver context has no activity task of its own, so starting an activity from
                // it needs FLAG_ACTIVITY_NEW_TASK.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addCategory(Intent.CATEGORY_HOME);
                context.startActivity(launchIntent);
            }
        }
    }
}
