/*
 * Main screen for picking one of three DNS filter modes (custom, family, adult) and for starting
 * or stopping MainVpnService for that mode. A passcode, when one is stored, guards turning a
 * filter off, changing the profile and disabling auto start. Connecting goes connectDNS, then
 * startVpn, then startDNSService: the server strings are written to SharedPreferences, VPN consent
 * is obtained, and the service is started and bound. Disconnecting kills the bound service. The
 * run mode is kept both in the runMode field and in preferences, and is checked against
 * MainVpnService.isRunning on create, on resume and when a "vpn.start" broadcast arrives. A custom
 * profile code is sent to a web API, which returns a server stamp; the path taken from that stamp
 * is stored and then used to connect.
 */
package com.fennetix.androidapp.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fennetix.androidapp.FenneTix;
import com.fennetix.androidapp.R;
import com.fennetix.androidapp.dialog.PasscodeDlg;
import com.fennetix.androidapp.utils.Const;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.nio.charset.StandardCharsets;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

public class VpnActivity extends AppCompatActivity {
    /**
     * Views injected by ButterKnife.bind in onCreate. They are null before that call, so
     * initLayout and every click handler depend on binding having already happened.
     */
    @BindView(R.id.cd_custom)
    CardView card_custom;
    @BindView(R.id.cd_family)
    CardView card_family;
    @BindView(R.id.cd_adult)
    CardView card_adult;

    @BindView(R.id.iv_custom)
    ImageView iv_custom;
    @BindView(R.id.iv_family)
    ImageView iv_family;
    @BindView(R.id.iv_adult)
    ImageView iv_adult;

    @BindView(R.id.text_connected)
    TextView text_connected;
    @BindView(R.id.text_disconnected)
    TextView text_disconnected;
    @BindView(R.id.iv_key)
    ImageView iv_key;
    @BindView(R.id.cv_menu)
    RelativeLayout cv_menu;

    @BindView(R.id.item_custom_profile)
    TextView txt_custom_profile;

    @BindView(R.id.item_custom_desc)
    TextView txt_custom_desc;

    @BindView(R.id.txt_menu_pincode)
    TextView txt_menu_pincode;
    @BindView(R.id.txt_menu_profile)
    TextView txt_menu_profile;
    @BindView(R.id.iv_menu_autostart)
    ImageView iv_menu_auto;
    /**
     * Progress overlay created in initLayout. It is shown while a connection or a profile request
     * is pending, and hidden by the broadcast receiver, by the request callbacks and in onPause.
     */
    private KProgressHUD hud;
    private SharedPreferences prefs;
    private RequestQueue rQueue;
    /**
     * Created in initLayout. It is registered there and again in each onResume, and unregistered
     * in each onPause.
     */
    private VpnStatusReceiver vpnStatusReceiver;
    private IntentFilter filter;
    /**
     * Set once binding completes. disconnectDNS uses it to stop the service, and does nothing with
     * it while it is still null.
     */
    public MainVpnService mainService;
    /**
     * True when no passcode is stored or the passcode was just entered correctly. Connecting and
     * choosing a custom profile reset it to false, which locks the screen again.
     */
    private Boolean unlocked = false;
    /**
     * Mirrors Const.PREF_RUN_MODE. It is reloaded from preferences in onResume and in the
     * broadcast receiver, so each change made here is also written back to preferences.
     */
    private int runMode = Const.RUN_MODE_NONE;
    /**
     * Tracks whether mainConnection is currently bound, so onPause unbinds only when a bind
     * actually took effect and onResume avoids binding twice.
     */
    boolean isBind = false;
    /**
     * Local binder connection. onServiceConnected casts the binder to
     * MainVpnService.MyLocalBinder, so it only works for that in-process service.
     */
    private ServiceConnection mainConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MainVpnService.MyLocalBinder binder_main = (MainVpnService.MyLocalBinder) binder;
            mainService = binder_main.getService();
            isBind = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            isBind = false;
        }
    };
    /**
     * Receives the result of the system VPN consent screen. Both outcomes call startDNSService; a
     * result other than OK only adds a toast first. The launcher is registered as a field
     * initializer because registerForActivityResult must be called before the activity is started.
     */
    ActivityResultLauncher<Intent> startServiceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    startDNSService();
                } else {
                    Toast.makeText(this, "Please try to connect DNS filter again.", Toast.LENGTH_SHORT).show();
                    startDNSService();

                }
            });

    /**
     * Handles the return from the overlay permission settings screen. On Android 6.0 and later,
     * auto start is stored as 1 only when Settings.canDrawOverlays now returns true, otherwise as
     * 0. Below 6.0, only a result other than OK stores 1; an OK result changes nothing.
     */
    ActivityResultLauncher<Intent> permissionRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            Toast.makeText(this, "Please allow the overlay permission and reset the Auto Start menu.", Toast.LENGTH_SHORT).show();
                            prefs.edit().putInt(Const.PREF_AUTO_START, 0).apply();
                        } else {
                            Toast.makeText(VpnActivity.this, "Auto Start Enabled", Toast.LENGTH_SHORT).show();
                            prefs.edit().putInt(Const.PREF_AUTO_START, 1).apply();
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            Toast.makeText(this, "Please check the Permission and reset the Auto Start menu", Toast.LENGTH_SHORT).show();
                            prefs.edit().putInt(Const.PREF_AUTO_START, 0).apply();
                        } else {
                            Toast.makeText(VpnActivity.this, "Auto Start Enabled", Toast.LENGTH_SHORT).show();
                            prefs.edit().putInt(Const.PREF_AUTO_START, 1).apply();
                        }
                    } else { // Android version is lower than 6.0
                        Toast.makeText(VpnActivity.this, "Auto Start Enabled", Toast.LENGTH_SHORT).show();
                        prefs.edit().putInt(Const.PREF_AUTO_START, 1).apply();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        ButterKnife.bind(this);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        // Logs, but does not crash on, closeable resources that are garbage collected without
        // being closed. The policy applies to the whole process.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build();
        StrictMode.setVmPolicy(policy);
        if (rQueue == null) {
            rQueue = Volley.newRequestQueue(this);
        }
        prefs = getSharedPreferences(Const.APP_PACKAGE_NAME, Context.MODE_PRIVATE);
        // Stores a sanitized device name so that getdata can send it later. getDeviceName may
        // return an empty string, and getdata then falls back to another name source.
        prefs.edit().putString(Const.PREF_DEV_NAME, getDeviceName()).apply();
        // Must follow the prefs assignment, because initLayout reads the passcode, profile, run
        // mode and auto start settings.
        initLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the run mode because the service or the broadcast receiver may have changed it
        // while the activity was paused.
        runMode = prefs.getInt(Const.PREF_RUN_MODE, Const.RUN_MODE_NONE);
        // Rebinds only when the service reports itself running and no binding is held, for example
        // after onPause released it.
        if (MainVpnService.isRunning && !isBind) {
            Intent serviceIntent = new Intent(this, MainVpnService.class);
            bindService(serviceIntent, mainConnection, Context.BIND_AUTO_CREATE);
        }
        // Paired with unregisterReceiver in onPause, so status broadcasts are handled only while
        // the activity is in the foreground.
        registerReceiver(vpnStatusReceiver, this.filter);
        refreshLayout();
    }

    @OnClick(R.id.cd_custom)
    void onClickCustom() {
        String profileCode = prefs.getString(Const.PREF_PROFILE_CODE, "");
        // Without a stored profile code, a click while no filter runs asks for one instead of
        // connecting.
        if (profileCode.isEmpty() && runMode == Const.RUN_MODE_NONE)
            inputCustomFilter();
        else {
            // Turning off the running custom filter needs the passcode when one is set. A correct
            // entry disconnects; a wrong one relocks, and the key icon is updated either way.
            if (runMode == Const.RUN_MODE_CUSTOM) {
                if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
                    PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_ENTER);
                    sendDlg.setListener(ok -> {
                        if (ok) {
                            unlocked = true;
                            disconnectDNS();
                        } else {
                            unlocked = false;
                        }
                        refreshKey(!unlocked);
                    });
                    sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
                    sendDlg.show();
                } else {
                    disconnectDNS();
                }
            } else if (runMode == Const.RUN_MODE_NONE) {
                runMode = Const.RUN_MODE_CUSTOM;
                connectService();
            } else {
                // Any other running mode must be turned off from its own card first.
                Toast.makeText(this, "Please disable the enabled Filter at first.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnClick(R.id.cd_family)
    void onClickFamily() {
        // Same pattern as the custom card: passcode-gated disconnect while this mode runs, and
        // connect when nothing runs. While another mode runs, the click does nothing and shows no
        // message.
        if (runMode == Const.RUN_MODE_FAMILY) {
            if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
                PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_ENTER);
                sendDlg.setListener(ok -> {
                    if (ok) {
                        unlocked = true;
                        disconnectDNS();
                    } else {
                        unlocked = false;
                    }
                    refreshKey(!unlocked);
                });
                sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
                sendDlg.show();
            } else {
                disconnectDNS();
            }
        } else if (runMode == Const.RUN_MODE_NONE) {
            runMode = Const.RUN_MODE_FAMILY;
            connectService();
        }
    }

    @OnClick(R.id.cd_adult)
    void onClickAdult() {
        // Same pattern as the family card, applied to the adult filter mode.
        if (runMode == Const.RUN_MODE_ADULT) {
            if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
                PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_ENTER);
                sendDlg.setListener(ok -> {
                    if (ok) {
                        unlocked = true;
                        disconnectDNS();
                    } else {
                        unlocked = false;
                    }
                    refreshKey(!unlocked);
                });
                sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
                sendDlg.show();
            } else {
                disconnectDNS();
            }
        } else if (runMode == Const.RUN_MODE_NONE) {
            runMode = Const.RUN_MODE_ADULT;
            connectService();
        }
    }

    /**
     * VpnService.prepare returns null once the user has already granted VPN consent to this app,
     * so the service can start at once. Otherwise the returned intent opens the system consent
     * dialog, and startServiceLauncher continues from there.
     */
    public void startVpn() {
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            startServiceLauncher.launch(vpnIntent);
        } else {
            startDNSService();
        }
    }

    void connectService() {
        connectDNS();
    }

    /**
     * Chooses the primary and secondary server strings for the current mode and stores them under
     * "primary_server" and "secondary_server". "customAutoload" is 1 only for the custom mode. Any
     * other mode value returns before anything is persisted or started.
     */
    void connectDNS() {
        switch (runMode) {
            case Const.RUN_MODE_CUSTOM:
                String customPath = prefs.getString(Const.PREF_DOH_PATH, "");
                // The custom path comes from the stamp parsed in getdata. With no stored path, the
                // custom-filter prefix is used with nothing after it.
                String primary_server = "doh.fennetix.org/doh/custom-filter/" + customPath + "&from=fennetix-android-app-5.7";
                String secondary_server = "dns.fennetix.org/doh/custom-filter/" + customPath + "&from=fennetix-android-app-5.7";
                prefs.edit().putString("primary_server", primary_server).apply();
                prefs.edit().putString("secondary_server", secondary_server).apply();
                prefs.edit().putInt("customAutoload", 1).apply();
                break;
            case Const.RUN_MODE_FAMILY:
                primary_server = "doh.fennetix.org/doh/family-filter";
                secondary_server = "dns.fennetix.org/doh/family-filter";
                prefs.edit().putString("primary_server", primary_server).apply();
                prefs.edit().putString("secondary_server", secondary_server).apply();
                prefs.edit().putInt("customAutoload", 0).apply();
                break;
            case Const.RUN_MODE_ADULT:
                primary_server = "doh.fennetix.org/doh/adult-filter";
                secondary_server = "dns.fennetix.org/doh/adult-filter";
                prefs.edit().putString("primary_server", primary_server).apply();
                prefs.edit().putString("secondary_server", secondary_server).apply();
                prefs.edit().putInt("customAutoload", 0).apply();
                break;
            default:
                return;
        }
        // The mode is persisted before the service starts, so the broadcast receiver and onResume
        // read the new mode.
        prefs.edit().putInt(Const.PREF_RUN_MODE, runMode).apply();
        startVpn();
        // Connecting always relocks. The key icon is shown only if a passcode exists, and the
        // progress overlay waits for the "vpn.start" broadcast.
        unlocked = false;
        // At this point the service is usually not running yet, so the chosen card shows the amber
        // waiting colour rather than green.
        refreshLayout();
        showProgress();
        if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty())
            refreshKey(!unlocked);
    }

    /**
     * Kills the service through the bound instance, then clears the mode in memory and in
     * preferences. refreshLayout then whitens all cards and resets "customAutoload" to 0.
     */
    void disconnectDNS() {
        if (mainService != null)
            mainService.kill();
        runMode = Const.RUN_MODE_NONE;
        prefs.edit().putInt(Const.PREF_RUN_MODE, runMode).apply();
        refreshLayout();
    }

    /**
     * The service is started as well as bound, so it keeps running after onPause unbinds. Binding
     * gives disconnectDNS the instance it needs to kill the service.
     */
    void startDNSService() {
        Intent serviceIntent = new Intent(this, MainVpnService.class);
        startService(serviceIntent);
        Intent binder_intent = new Intent(this, MainVpnService.class);
        bindService(binder_intent, mainConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isBind) {
            unbindService(mainConnection);
            isBind = false;
        }
        unregisterReceiver(vpnStatusReceiver);
        dismissProgress();
    }

    /**
     * Colours each card by mode. The selected mode's card is green with a checked box while
     * MainVpnService.isRunning is true, and amber (rgb 255, 192, 0) with an empty box while it is
     * not. The other cards are white. With no mode, every card is cleared.
     */
    private void refreshLayout() {
        switch (runMode) {
            case Const.RUN_MODE_CUSTOM:
                card_family.setCardBackgroundColor(Color.WHITE);
                card_adult.setCardBackgroundColor(Color.WHITE);
                if (MainVpnService.isRunning)
                    card_custom.setCardBackgroundColor(Color.GREEN);
                else
                    card_custom.setCardBackgroundColor(Color.rgb(255, 192, 0));
                iv_family.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                iv_adult.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                if (MainVpnService.isRunning)
                    iv_custom.setImageResource(R.drawable.ic_check_box_black_24dp);
                else
                    iv_custom.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                break;
            case Const.RUN_MODE_FAMILY:
                card_custom.setCardBackgroundColor(Color.WHITE);
                card_adult.setCardBackgroundColor(Color.WHITE);
                if (MainVpnService.isRunning)
                    card_family.setCardBackgroundColor(Color.GREEN);
                else
                    card_family.setCardBackgroundColor(Color.rgb(255, 192, 0));
                iv_custom.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                iv_adult.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                if (MainVpnService.isRunning)
                    iv_family.setImageResource(R.drawable.ic_check_box_black_24dp);
                else
                    iv_family.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                break;
            case Const.RUN_MODE_ADULT:
                card_family.setCardBackgroundColor(Color.WHITE);
                card_custom.setCardBackgroundColor(Color.WHITE);
                if (MainVpnService.isRunning)
                    card_adult.setCardBackgroundColor(Color.GREEN);
                else
                    card_adult.setCardBackgroundColor(Color.rgb(255, 192, 0));
                iv_custom.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                iv_family.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                if (MainVpnService.isRunning)
                    iv_adult.setImageResource(R.drawable.ic_check_box_black_24dp);
                else
                    iv_adult.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                break;
            default:
                // Clearing the custom auto-load flag here also covers disconnects and a service
                // that has stopped.
                prefs.edit().putInt("customAutoload", 0).apply();
                card_family.setCardBackgroundColor(Color.WHITE);
                card_adult.setCardBackgroundColor(Color.WHITE);
                card_custom.setCardBackgroundColor(Color.WHITE);
                iv_family.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                iv_adult.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                iv_custom.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                break;
        }
    }

    // Shows the key icon only while locked and a passcode is set
    void refreshKey(boolean locked) {
        // For example, refreshKey(true) with no stored passcode still hides the key, because there
        // is nothing to unlock.
        String code = prefs.getString(Const.PREF_PINCODE, "");
        if (locked && !code.isEmpty())
            iv_key.setVisibility(View.VISIBLE);
        else
            iv_key.setVisibility(View.GONE);
    }

    @OnClick(R.id.iv_menu)
    void onClickMenu() {
        // The menu toggles. Each time it opens, its labels are rebuilt from the current
        // preferences: set or remove passcode, add or reset profile, and whether the auto start
        // checkmark is shown.
        if (cv_menu.getVisibility() == View.VISIBLE) {
            cv_menu.setVisibility(View.GONE);
        } else {
            if (prefs.getString(Const.PREF_PINCODE, "").isEmpty())
                txt_menu_pincode.setText(R.string.menu_vpn_pincode);
            else
                txt_menu_pincode.setText(R.string.menu_vpn_pincode_remove);
            if (prefs.getString(Const.PREF_PROFILE_CODE, "").isEmpty())
                txt_menu_profile.setText(R.string.menu_vpn_profile);
            else
                txt_menu_profile.setText(R.string.menu_vpn_profile_reset);
            if (prefs.getInt(Const.PREF_AUTO_START, 0) == 1)
                iv_menu_auto.setVisibility(View.VISIBLE);
            else
                iv_menu_auto.setVisibility(View.GONE);
            cv_menu.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.txt_menu_pincode)
    void onClickPincode() {
        // With a passcode stored, a correct entry clears it, so this menu item removes the
        // passcode. Without one, the set-passcode dialog opens.
        if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
            //    PASSCODE Verify
            PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_ENTER);
            sendDlg.setListener(ok -> {
                if (ok) {
                    unlocked = true;
                    prefs.edit().putString(Const.PREF_PINCODE, "").apply();
                    Toast.makeText(VpnActivity.this, "Passcode has been released.", Toast.LENGTH_SHORT).show();
                } else {
                    unlocked = false;
                }
                refreshKey(!unlocked);
            });
            sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            sendDlg.show();
        } else {
            //    create passcode dialog
            showSetPasscodeDlg();
        }
        cv_menu.setVisibility(View.GONE);
        // This runs right away with the current unlocked value, before the dialog answers. The
        // dialog listener calls refreshKey again once the passcode has been checked.
        refreshKey(!unlocked);
    }

    @OnClick(R.id.txt_menu_profile)
    void onClickProfile() {
        // The profile can only be changed while the service is stopped, and needs the passcode
        // when one is set.
        if(!MainVpnService.isRunning){
            if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
                PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_ENTER);
                sendDlg.setListener(ok -> {
                    if (ok) {
                        unlocked = true;
                        inputCustomFilter();
                    } else {
                        unlocked = false;
                    }
                    refreshKey(!unlocked);
                });
                sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
                sendDlg.show();
            } else {
                inputCustomFilter();
            }
        }else{
            Toast.makeText(this, "Filter is running.", Toast.LENGTH_SHORT).show();
        }
        cv_menu.setVisibility(View.GONE);
        refreshKey(!unlocked);
    }
    @OnClick(R.id.txt_menu_autostart)
    void onClickAutoStart(){
        // Disabling auto start needs the screen to be unlocked, or a correct passcode, or no
        // passcode at all. Enabling it on Android 6.0 and later needs the overlay permission;
        // without it, the user is asked through a dialog before the settings screen opens.
        int autoload = prefs.getInt(Const.PREF_AUTO_START, 0);
        String msgAllow = getString(R.string.dlg_permission_allow);
        if(autoload == 1){
            if(unlocked){
                prefs.edit().putInt(Const.PREF_AUTO_START, 0).apply();
                Toast.makeText(this, "Auto Start Disabled", Toast.LENGTH_SHORT).show();
            }else{
                if (!prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
                    PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_ENTER);
                    sendDlg.setListener(ok -> {
                        if (ok){
                            unlocked = true;
                            prefs.edit().putInt(Const.PREF_AUTO_START, 0).apply();
                            Toast.makeText(this, "Auto Start Disabled", Toast.LENGTH_SHORT).show();
                        }
                        else unlocked = false;
                        refreshKey(!unlocked);
                    });
                    sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
                    sendDlg.show();
                }else{
                    prefs.edit().putInt(Const.PREF_AUTO_START, 0).apply();
                    Toast.makeText(this, "Auto Start Disabled", Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (!Settings.canDrawOverlays(this)) {
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setMessage(msgAllow);
                    // Yes goes to requestPermissionDrawOverlays. No leaves the preference
                    // untouched.
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        requestPermissionDrawOverlays();
                    })
                            .setNegativeButton("No", (dialog, which) -> {
                                Toast.makeText(this, "Auto start feature no changed", Toast.LENGTH_SHORT).show();
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setView(view);
                    alertDialog.show();
                }else{
                    Toast.makeText(VpnActivity.this, "Auto Start Enabled", Toast.LENGTH_SHORT).show();
                    prefs.edit().putInt(Const.PREF_AUTO_START, 1).apply();
                }
            }else{ // Android version is lower than 6.0
                Toast.makeText(VpnActivity.this, "Auto Start Enabled", Toast.LENGTH_SHORT).show();
                prefs.edit().putInt(Const.PREF_AUTO_START, 1).apply();
            }
        }
        cv_menu.setVisibility(View.GONE);
        refreshKey(!unlocked);
    }

    @OnClick(R.id.layout_background)
    void onClickBackground() {
        cv_menu.setVisibility(View.GONE);
        refreshKey(!unlocked);
    }

    private void showSetPasscodeDlg() {
        PasscodeDlg sendDlg = new PasscodeDlg(this, Const.PIN_MODE_SET);
        sendDlg.setListener(ok -> {
            // The listener runs whatever the outcome. It always relocks, so the key icon appears
            // if a passcode was stored.
            unlocked = false;
            refreshKey(!unlocked);
        });
        sendDlg.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        sendDlg.show();
    }


    /**
     * Sets the starting lock state from whether a passcode exists, fills in the custom profile
     * label from the stored profile code when a path is stored, and installs the status receiver.
     * It then decides whether to auto-start, bind to a running service, or reset the mode to none.
     */
    void initLayout() {
        hud = KProgressHUD.create(this).setLabel("Waiting");
        if (prefs.getString(Const.PREF_PINCODE, "").isEmpty()) {
            unlocked = true;
            iv_key.setVisibility(View.GONE);
        } else {
            unlocked = false;
            iv_key.setVisibility(View.VISIBLE);
        }
        cv_menu.setVisibility(View.GONE);
        Linkify.addLinks(txt_custom_desc, Linkify.WEB_URLS);
        if (prefs.getString(Const.PREF_DOH_PATH, "").length() > 0) {
            String profile_code = prefs.getString(Const.PREF_PROFILE_CODE, "");
            String custom_profile_name = Const.PROFILE_CODE_PREFIX + profile_code;
            txt_custom_profile.setText(custom_profile_name);
        } else {
            txt_custom_profile.setText(R.string.vpn_code_prefix);
        }
        // Runs on each "vpn.start" broadcast. If the service is not actually running, the stored
        // mode is reset to none, so the cards never show a mode without a live service.
        vpnStatusReceiver = new VpnStatusReceiver() {
            @Override
            public void onVpnStartReceived() {
                dismissProgress();
                runMode = prefs.getInt(Const.PREF_RUN_MODE, Const.RUN_MODE_NONE);
                if (!MainVpnService.isRunning) {
                    runMode = Const.RUN_MODE_NONE;
                    prefs.edit().putInt(Const.PREF_RUN_MODE, runMode).apply();
                }
                refreshLayout();
            }
        };
        filter = new IntentFilter("vpn.start");
        registerReceiver(vpnStatusReceiver, filter);
        runMode = prefs.getInt(Const.PREF_RUN_MODE, Const.RUN_MODE_NONE);
        int autoload = prefs.getInt(Const.PREF_AUTO_START, 0);
        // When auto start is on and the "isRunning" preference is true, the VPN starts straight
        // away. The early return skips binding and refreshLayout, which then happen through the
        // broadcast receiver and onResume.
        if (autoload == 1 && prefs.getBoolean("isRunning", false)) {
            startVpn();
            return;
        }
        if (MainVpnService.isRunning) {
            Intent serviceIntent = new Intent(this, MainVpnService.class);
            bindService(serviceIntent, mainConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The service is not running, so any stored mode is out of date. It is cleared and the
            // key is hidden.
            runMode = Const.RUN_MODE_NONE;
            prefs.edit().putInt(Const.PREF_RUN_MODE, runMode).apply();
            refreshKey(false);
        }
        refreshLayout();
    }

    /**
     * Opens the profile code dialog, prefilled with the stored code. Add passes the text to
     * getdata; both buttons hide the keyboard after a delay.
     */
    public void inputCustomFilter() {
        String profile_code = prefs.getString(Const.PREF_PROFILE_CODE, "");
        final View promptsView = LayoutInflater.from(this).inflate(R.layout.pop_up_dialog, null);
        ExtendedEditText editText=promptsView.findViewById(R.id.text_field_boxes);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable text) {
                // Strips spans that change text size or typeface after every edit, such as those
                // carried over from pasted text. Plain text is left as it is.
                final CharacterStyle[] spans = text.getSpans(0, text.length(), MetricAffectingSpan.class);
                for (CharacterStyle span : spans) {
                    text.removeSpan(span);
                }
            }
        });
        if(profile_code.length() > 0){
            editText.setText(profile_code);
        }
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Create custom filter")
                .setMessage("Please enter profile code:");
        builder.setPositiveButton("Add", (dialog, which) -> {
                    getdata(editText.getText().toString());
                    closeKeyboard();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    closeKeyboard();
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(promptsView);
        alertDialog.show();
        // The delay in showKeyboard gives the dialog time to appear before the keyboard is forced
        // open.
        showKeyboard();
    }

    /**
     * Falls back to FenneTix.getPhoneName when no device name was stored. On success the path
     * and code are saved and the custom filter is started.
     */
    public void getdata(String code) {
        // Sends the code and device name, URL-encoded, to the stamp API, with the device type
        // fixed as "Android". The progress overlay is dismissed in both callbacks.
        String dev_name = prefs.getString(Const.PREF_DEV_NAME, "");
        if (dev_name.length() == 0) {
            dev_name = FenneTix.getPhoneName();
        }
        showProgress();
        StringRequest rq = new StringRequest(Request.Method.GET, String.format("https://my.fennetix.org/apis/devices/get-stamp?apikey=%s&device-name=%s&device-type=%s", Uri.encode(code), Uri.encode(dev_name), "Android"), response -> {
            dismissProgress();
            final String STAMP = "sdns://";
            String stamp = response.replace(STAMP, "");
            byte[] stampData = Base64.decode(stamp, Base64.URL_SAFE);
            String decode_stamp = new String(stampData);
            if (decode_stamp.contains("fennetix.org")) {
                String domain = "fennetix.org";
                int domain_start = decode_stamp.indexOf(domain);
                // Takes the four characters just before the first match of the domain text. If
                // they equal Const.SERVER_SUB_PREFIX_DOH, that kind is recorded; any other value
                // is recorded as Const.SERVER_SUB_PREFIX_DNS.
                String domain_kind = decode_stamp.substring(domain_start - 4, domain_start);
                if (domain_kind.equals(Const.SERVER_SUB_PREFIX_DOH)) {
                    FenneTix.putDomainKind(Const.SERVER_SUB_PREFIX_DOH);
                } else {
                    FenneTix.putDomainKind(Const.SERVER_SUB_PREFIX_DNS);
                }
                String custom_path = "custom-filter/";
                int path_start = decode_stamp.indexOf(custom_path);
                int dev_name_pos = decode_stamp.indexOf("/?devicename");
                // 14 is the length of "custom-filter/", so the stored path is whatever follows it.
                // For example, decoded text ending "custom-filter/abc" yields "abc". If that
                // marker is missing, indexOf returns -1 and the substring starts at index 13.
                String user_path = decode_stamp.substring(path_start + 14);
                Log.e("user_path:", user_path);
                prefs.edit().putString(Const.PREF_DOH_PATH, user_path).apply();
                prefs.edit().putString(Const.PREF_PROFILE_CODE, code).apply();
                String custom_profile_name = Const.PROFILE_CODE_PREFIX + code;
                txt_custom_profile.setText(custom_profile_name);
                // The profile is saved only once a stamp has been accepted, so a rejected code
                // leaves the previous code and path in place.
                chooseAndRunCustom();
            } else {
                Toast.makeText(VpnActivity.this, "Invalid stamp. Please try to enter the other code", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            dismissProgress();
            Log.e("ResponseError", error.toString());
            Toast.makeText(VpnActivity.this, "Please try to enter the code again", Toast.LENGTH_SHORT).show();
        });
        getRequestQueue().add(rq);
    }

    /**
     * Sets the custom mode and connects after a 1000 ms delay on the current thread's looper. The
     * screen is relocked immediately, before the connect runs.
     */
    public void chooseAndRunCustom() {
        runMode = Const.RUN_MODE_CUSTOM;
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectService();
            }
        }, 1000);
        unlocked = false;
        refreshKey(!unlocked);
    }

    /**
     * Returns the single queue created in onCreate. It is null until onCreate has run.
     */
    public RequestQueue getRequestQueue() {
        return rQueue;
    }

    /**
     * Falls back to the Bluetooth name when the global device name is unset, and to "" when both
     * are. Only letters, digits and underscores are kept.
     */
    public String getDeviceName() {
        String name = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
        if (name == null)
            name = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
        if (name == null)
            name = "";
        byte[] bytes = name.getBytes();
        name = new String(bytes, StandardCharsets.ISO_8859_1).trim().replace(" ", "_");
        String result = name.replaceAll("[^a-zA-Z0-9_]", "");
        return result;
    }

    /**
     * The overlay is hidden before it is shown, so calling this twice never stacks two overlays.
     */
    public void showProgress() {
        if (hud != null)
            hud.dismiss();
        hud.show();
    }

    public void dismissProgress() {
        if (hud != null)
            hud.dismiss();
    }

    public void showKeyboard() {
        // toggleSoftInput with SHOW_FORCED opens the keyboard even though no view requested it.
        // The 1000 ms delay lets the dialog's text field attach first.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 1000);
    }

    public void closeKeyboard() {
        // Uses the same 1000 ms delay. HIDE_IMPLICIT_ONLY is passed to the same toggle call that
        // showKeyboard uses.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        }, 1000);
    }

    void requestPermissionDrawOverlays() {
        // Opens the settings screen only on Android 10 and later, and only while the overlay
        // permission is missing. In every other case auto start is stored as 1 directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
            requestDrawOverlaysPermission();
        } else {
            prefs.edit().putInt(Const.PREF_AUTO_START, 1).apply();
        }
    }
    void requestDrawOverlaysPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens the system overlay permission screen for this package.
            // permissionRequestLauncher then handles the result and sets the auto start
            // preference.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            permissionRequestLauncher.launch(intent);
        }
    }

}
