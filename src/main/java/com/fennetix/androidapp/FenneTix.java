/*
 * Keeps process-wide state for the app: a static self-reference and the private preferences file,
 * both set in onCreate and cleared in onTerminate, so the static accessors work only between those
 * two calls. It also stores the domain kind, builds the MainVpnService intent and picks a device
 * name.
 */
package com.fennetix.androidapp;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fennetix.androidapp.vpn.MainVpnService;
import com.fennetix.androidapp.utils.Const;
import com.jaredrummler.android.device.DeviceName;

public class FenneTix extends Application {
    private static FenneTix instance = null;

    private static SharedPreferences sharedPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DeviceName.init(instance);
        sharedPrefs = getSharedPreferences(Const.APP_PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs() {
        return sharedPrefs;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
        sharedPrefs = null;
    }

    public static Intent getServiceIntent(Context context) {
        return new Intent(context, MainVpnService.class);
    }

    public static FenneTix getInstance() {
        return instance;
    }

    /**
     * Falls back to Const.SERVER_SUB_PREFIX_DOH when no kind has been saved.
     */
    public static String getDomainKind() {
        return sharedPrefs.getString(Const.PREF_SERVER_PREFIX, Const.SERVER_SUB_PREFIX_DOH);
    }

    /**
     * apply updates the in-memory preferences at once, so a following getDomainKind already sees
     * the new value.
     */
    public static void putDomainKind(String kind) {
        sharedPrefs.edit().putString(Const.PREF_SERVER_PREFIX, kind).apply();
    }

    /**
     * Any exception from the adapter lookup, such as a device with no Bluetooth adapter, falls
     * back to the device-name library set up in onCreate.
     */
    public static String getPhoneName() {
        String phoneName = "";
        try {
            phoneName = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception ex) {
            phoneName = DeviceName.getDeviceName();
        }
        // A missing or empty name from either source is replaced by the hardware model.
        if (phoneName == null || phoneName.length() == 0)
            phoneName = Build.MODEL;
        return phoneName;
    }
}
