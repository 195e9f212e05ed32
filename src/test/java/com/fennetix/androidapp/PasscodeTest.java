/*
 * Drives the passcode dialog through the menu: setting and confirming a code, removing it, the
 * four-to-eight digit pad, three tries per dialog, auto start behind the overlay permission and
 * the passcode, and a running filter that stops only for the right code. The helpers idle the main
 * looper after each press, so the dialog's state is current before the next check.
 */
package com.fennetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennetix.androidapp.dialog.PasscodeDlg;
import com.fennetix.androidapp.vpn.MainVpnService;
import com.fennetix.androidapp.vpn.VpnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The passcode and auto start from the menu, and the passcode's guard.
 */
public class PasscodeTest extends HostTest {
    /**
     * Indexed by digit value, so type maps the character '7' to index '7' - '0' = 7, which is
     * unlock_tv_seven.
     */
    private static final int[] DIGITS = {R.id.unlock_tv_zero, R.id.unlock_tv_one, R.id.unlock_tv_two,
            R.id.unlock_tv_three, R.id.unlock_tv_four, R.id.unlock_tv_five, R.id.unlock_tv_six,
            R.id.unlock_tv_seven, R.id.unlock_tv_eight, R.id.unlock_tv_nine};

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * The passcode is stored before the activity is built, so the screen sees it from its first
     * setup.
     */
    private VpnActivity screen(String pinCode) {
        FenneTix.getPrefs().edit().putString("pinCode", pinCode).apply();
        return Robolectric.buildActivity(VpnActivity.class).setup().get();
    }

    /**
     * Opens the menu, picks an item and takes the newest dialog, which these tests expect to be a
     * PasscodeDlg.
     */
    private static PasscodeDlg fromMenu(VpnActivity activity, int item) {
        click(activity.findViewById(R.id.iv_menu));
        click(activity.findViewById(item));
        return (PasscodeDlg) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray())
            click(dialog.findViewById(DIGITS[digit - '0']));
    }

    private static void enter(Dialog dialog, String pin) {
        type(dialog, pin);
        click(dialog.findViewById(R.id.unlock_setbtn));
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dlg_pass_title)).getText().toString();
    }

    @Test
    public void setPasscode() {
        VpnActivity activity = screen("");
        PasscodeDlg dialog = fromMenu(activity, R.id.txt_menu_pincode);
        assertEquals(activity.getString(R.string.dlg_passcode_set), title(dialog));
        enter(dialog, "1234");
        assertEquals(activity.getString(R.string.dlg_passcode_confirm), title(dialog));
        enter(dialog, "1234");
        assertEquals("1234", FenneTix.getPrefs().getString("pinCode", ""));
        assertEquals("Passcode has been installed.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // With a code stored the key icon shows; AppLaunchTest sees it hidden when there is none.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_key).getVisibility());
    }

    @Test
    public void removePasscode() {
        VpnActivity activity = screen("1234");
        PasscodeDlg dialog = fromMenu(activity, R.id.txt_menu_pincode);
        assertEquals(activity.getString(R.string.dlg_passcode_enter), title(dialog));
        // Two wrong codes leave the stored code unchanged and the dialog open.
        enter(dialog, "9999");
        enter(dialog, "9999");
        assertEquals("1234", FenneTix.getPrefs().getString("pinCode", ""));
        enter(dialog, "1234");  // the third press
        // The correct code, though entered on the last try, removes the passcode.
        assertEquals("", FenneTix.getPrefs().getString("pinCode", ""));
        assertEquals("Passcode has been released.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoStartOnThroughOverlaySettingsAndOffWithPasscode() {
        // Without overlay permission the app sends the user to the overlay settings first.
        ShadowSettings.setCanDrawOverlays(false);
        VpnActivity activity = screen("1234");
        click(activity.findViewById(R.id.iv_menu));
        click(activity.findViewById(R.id.txt_menu_autostart));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent overlaySettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        // The permission is granted before the result comes back as cancelled, and auto start
        // still turns on, so the app goes by the permission rather than by the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlaySettings, Activity.RESULT_CANCELED, null);
        // The default of 0 here, and of 1 in the later check, is the opposite of the expected
        // value, so a missing key cannot pass.
        assertEquals(1, FenneTix.getPrefs().getInt("autoload", 0));
        assertEquals("Auto Start Enabled", ShadowToast.getTextOfLatestToast());

        // Once auto start is on and a passcode exists, the same menu item asks for the passcode
        // before turning auto start off.
        PasscodeDlg dialog = fromMenu(activity, R.id.txt_menu_autostart);
        enter(dialog, "1234");
        assertEquals(0, FenneTix.getPrefs().getInt("autoload", 1));
        assertEquals("Auto Start Disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinPadTakesFourToEightDigits() {
        PasscodeDlg dialog = fromMenu(screen(""), R.id.txt_menu_pincode);
        View set = dialog.findViewById(R.id.unlock_setbtn);
        type(dialog, "123");
        assertEquals(View.GONE, set.getVisibility());
        type(dialog, "4");
        assertEquals(View.VISIBLE, set.getVisibility());
        // Ten digits are typed in all, yet the stored code below is 12345678, so the pad keeps the
        // first eight and drops the 9 and the 0.
        type(dialog, "567890");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.unlock_iv_pin8).getVisibility());
        // Moves on to confirmation, where the same eight digits are entered.
        click(set);
        enter(dialog, "12345678");
        assertEquals("12345678", FenneTix.getPrefs().getString("pinCode", ""));
    }

    @Test
    public void wrongConfirmationIsRefusedAndThirdPressEnds() {
        PasscodeDlg dialog = fromMenu(screen(""), R.id.txt_menu_pincode);
        enter(dialog, "1234");
        enter(dialog, "4321");
        // A mismatched confirmation is refused with the dialog still open and the pad emptied,
        // which hides the set button just as it is hidden under four digits.
        assertEquals("Please enter the correct passcode again.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.unlock_setbtn).getVisibility());
        enter(dialog, "4321");
        // A third wrong press closes the dialog, and no passcode is stored.
        assertFalse(dialog.isShowing());
        assertEquals("Failed enter passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("", FenneTix.getPrefs().getString("pinCode", ""));
    }

    @Test
    public void runningFilterStopsOnlyWithPasscode() {
        VpnActivity activity = screen("1234");
        startFilter(activity, R.id.cd_family);
        click(activity.findViewById(R.id.cd_family));
        PasscodeDlg dialog = (PasscodeDlg) ShadowDialog.getLatestDialog();
        // Three wrong codes close the dialog but leave the filter running.
        for (int i = 0; i < 3; i++)
            enter(dialog, "4321");
        assertFalse(dialog.isShowing());
        assertTrue(MainVpnService.isRunning);
        // Tapping the card again opens a fresh dialog, and the right code stops the filter.
        click(activity.findViewById(R.id.cd_family));
        enter((Dialog) ShadowDialog.getLatestDialog(), "1234");
        assertFalse(MainVpnService.isRunning);
    }
}
