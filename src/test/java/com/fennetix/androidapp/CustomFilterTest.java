/*
 * Covers adding a custom filter by profile code: the stored DoH path with the device name, the
 * domain kind, and the answers of the running custom filter. It also covers the refusals when
 * another filter is running or the code is unknown.
 */
package com.fennetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.vpn.MainVpnService;
import com.fennetix.androidapp.vpn.VpnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The custom filter from a profile code.
 */
public class CustomFilterTest extends HostTest {

    /**
     * Types the code into the dialog, presses Add and waits for the stand-in's answer.
     */
    private void addCode(String code) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_field_boxes)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times at 100 ms, about ten seconds, until a toast appears or
        // customDohPath is filled; idling the main looper each round lets the result reach the
        // activity.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null
                && FenneTix.getPrefs().getString("customDohPath", "").isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void profileCodeStartsCustomFilter() throws Exception {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        hostService();
        activity.findViewById(R.id.cd_custom).performClick();
        addCode("FTX-4821");  // its stamp's base64url holds a '_'
        // The device name "Test Phone", set before each test, shows up in the path with its space
        // turned into '_'.
        assertEquals("7f3a9c1/?devicename=Test_Phone", FenneTix.getPrefs().getString("customDohPath", ""));
        assertEquals("FTX-4821", FenneTix.getPrefs().getString("custom_profile_code", ""));
        assertEquals("doh.", FenneTix.getDomainKind());
        assertEquals("Paid account, filter name : FTX-4821", ((TextView) activity.findViewById(R.id.item_custom_profile)).getText().toString());

        // Advances the main looper by a second, so delayed work queued after the code was added
        // has run before consent is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grantConsent(activity);
        startRequestedService();
        assertTrue(MainVpnService.isRunning);
        assertEquals("0.0.0.0", resolve("games.example"));
        assertEquals("192.0.2.30", resolve("casino.example"));
    }

    @Test
    public void customCardWithoutCodeRefusedWhileFilterRuns() {
        FenneTix.getPrefs().edit().putString("pinCode", "1234").apply();
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        startFilter(activity, R.id.cd_family);
        activity.findViewById(R.id.cd_custom).performClick();
        // The custom card is refused while another filter runs, even though no code is stored yet.
        assertEquals("Please disable the enabled Filter at first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeGoesWithPhoneNameWhenDeviceHasNoName() throws Exception {
        // With neither a global device name nor a Bluetooth name, the path takes Build.MODEL
        // instead.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, null);
        BluetoothAdapter.getDefaultAdapter().setName(null);
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        activity.findViewById(R.id.cd_custom).performClick();
        addCode("FTX-4821");
        assertEquals("7f3a9c1/?devicename=" + Build.MODEL, FenneTix.getPrefs().getString("customDohPath", ""));
    }

    @Test
    public void unlistedCodeIsRefused() throws Exception {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        activity.findViewById(R.id.cd_custom).performClick();
        addCode("NO-SUCH-CODE");
        // addCode's wait ends on this toast, and nothing is stored for an unlisted code.
        assertEquals("Please try to enter the code again", ShadowToast.getTextOfLatestToast());
        assertEquals("", FenneTix.getPrefs().getString("custom_profile_code", ""));
    }

    @Test
    public void profileMenuRefusedWhileFilterRuns() {
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        startFilter(activity, R.id.cd_adult);
        activity.findViewById(R.id.iv_menu).performClick();
        // Idling lets the menu tap take effect before its profile item is clicked.
        idle();
        activity.findViewById(R.id.txt_menu_profile).performClick();
        assertEquals("Filter is running.", ShadowToast.getTextOfLatestToast());
    }
}
