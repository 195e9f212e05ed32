/*
 * Shows the splash layout under a black status bar, then after one second opens VpnActivity and
 * finishes itself so it is not left on the back stack.
 */
package com.fennetix.androidapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.fennetix.androidapp.vpn.VpnActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        nextStep();
    }

    /**
     * The one-second wait runs on a separate thread so onCreate returns and the layout can draw;
     * if that thread is interrupted, VpnActivity is never opened.
     */
    private void nextStep() {
        new Thread() {

            public void run() {
                try {
                    sleep(1000);
                    moveVPN();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    void moveVPN() {
        Intent mainIntent = new Intent(getApplicationContext(), VpnActivity.class);
        startActivity(mainIntent);
        finish();
    }
}
