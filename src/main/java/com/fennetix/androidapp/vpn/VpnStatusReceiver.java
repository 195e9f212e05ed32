package com.fennetix.androidapp.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "vpn.start" broadcast that MainVpnService sends once it has tried to start.
 */
public abstract class VpnStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onVpnStartReceived();
    }

    public abstract void onVpnStartReceived();
}
