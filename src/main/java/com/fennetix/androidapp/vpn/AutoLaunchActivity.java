package com.fennetix.androidapp.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fennetix.androidapp.FenneTix;

/**
 * Opened at boot and by StartAppService: resumes the filter that was running, then finishes.
 */
public class AutoLaunchActivity extends AppCompatActivity {
    /**
     * Handles the result of the system VPN consent screen.
     */
    ActivityResultLauncher<Intent> startServiceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK)
                    startService(FenneTix.getServiceIntent(this));
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "isRunning" stays true when the filter was on as the device went down.
        if (!FenneTix.getPrefs().getBoolean("isRunning", false)) {
            finish();
            return;
        }
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            startServiceLauncher.launch(vpnIntent);
        } else {
            startService(FenneTix.getServiceIntent(this));
            finish();
        }
    }
}
