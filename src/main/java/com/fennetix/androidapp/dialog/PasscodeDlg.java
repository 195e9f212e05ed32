/*
 * Full-screen PIN pad dialog that checks, sets or clears a numeric passcode kept under
 * Const.PREF_PINCODE in the app's private preferences. Digit keys append to pin_str, up to eight
 * digits, backspace trims it, and refreshPinview redraws the dots and shows the submit button from
 * four digits on. The constructor's mode decides what submit does: compare with the stored code,
 * take a new code and ask for it again, or compare and clear it. The caller gets the outcome
 * through Listener: true on success, false on logout or after three counted submit presses, each
 * followed by dismiss.
 */
package com.fennetix.androidapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fennetix.androidapp.R;
import com.fennetix.androidapp.utils.Const;

public class PasscodeDlg extends Dialog {
    /**
     * The first four dots are always shown, empty or filled; the last four carry the filled image
     * and become visible only as the fifth to eighth digits are typed.
     */
    @BindView(R.id.unlock_iv_pin1)
    ImageView iv_pin1;
    @BindView(R.id.unlock_iv_pin2)
    ImageView iv_pin2;
    @BindView(R.id.unlock_iv_pin3)
    ImageView iv_pin3;
    @BindView(R.id.unlock_iv_pin4)
    ImageView iv_pin4;
    @BindView(R.id.unlock_iv_pin5)
    ImageView iv_pin5;
    @BindView(R.id.unlock_iv_pin6)
    ImageView iv_pin6;
    @BindView(R.id.unlock_iv_pin7)
    ImageView iv_pin7;
    @BindView(R.id.unlock_iv_pin8)
    ImageView iv_pin8;

    @BindView(R.id.dlg_pass_title)
    TextView txt_title;

    @BindView(R.id.unlock_setbtn)
    TextView btn_set;

    @BindView(R.id.unlock_logoutBtn)
    TextView btn_logout;

    @BindView(R.id.unlock_backbtn)
    TextView btn_back;

    @BindView(R.id.unlock_tv_one)
    TextView tv_one;
    @BindView(R.id.unlock_tv_two)
    TextView tv_two;
    @BindView(R.id.unlock_tv_three)
    TextView tv_three;
    @BindView(R.id.unlock_tv_four)
    TextView tv_four;
    @BindView(R.id.unlock_tv_five)
    TextView tv_five;
    @BindView(R.id.unlock_tv_six)
    TextView tv_six;
    @BindView(R.id.unlock_tv_seven)
    TextView tv_seven;
    @BindView(R.id.unlock_tv_eight)
    TextView tv_eight;
    @BindView(R.id.unlock_tv_nine)
    TextView tv_nine;
    @BindView(R.id.unlock_tv_zero)
    TextView tv_zero;

    /**
     * context supplies preferences, toasts and the fade animation; prefs and the bound views exist
     * only after onCreate, so the click handlers depend on it having run.
     */
    Context context;
    SharedPreferences prefs;
    /**
     * May stay null, in which case outcomes only dismiss the dialog.
     */
    Listener mListener;

    /**
     * Starts as the constructor's value; onClickSet moves it from PIN_MODE_SET to PIN_MODE_CONFIRM
     * after the first entry.
     */
    int mode = Const.PIN_MODE_ENTER;
    /**
     * Counts submit presses that end without success; reaching 3 reports false and closes the
     * dialog.
     */
    private int counter = 0;
    /**
     * oldpin is the stored code, or in set mode the first entry to confirm against; pin_str is the
     * digits typed so far.
     */
    String oldpin = "", pin_str = "";

    /**
     * Receives true when the code matched, was saved or was cleared, and false after logout or too
     * many presses.
     */
    public interface Listener{
        void onResponse(boolean success);
    }

    /**
     * The theme makes the dialog cover the whole screen; in onCreate, PIN_MODE_REMOVE and any
     * unknown mode get the enter title and button text.
     */
    public PasscodeDlg(Context context, int mode){
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_passcode);
        // Same preferences file as FenneTix.getPrefs.
        prefs = context.getSharedPreferences(Const.APP_PACKAGE_NAME, Context.MODE_PRIVATE);

        // Binding after setContentView lets ButterKnife find the views and attach the @OnClick
        // handlers; the view fields are null until then.
        ButterKnife.bind(PasscodeDlg.this);

        // Read once here; the remove and enter modes compare every submit against this value.
        oldpin = prefs.getString(Const.PREF_PINCODE, "");
        switch (mode){
            case Const.PIN_MODE_SET:
                txt_title.setText(R.string.dlg_passcode_set);
                btn_set.setText(R.string.btn_set_pin);
                break;
            case Const.PIN_MODE_CONFIRM:
                txt_title.setText(R.string.dlg_passcode_confirm);
                btn_set.setText(R.string.btn_confirm);
                break;
            default:
                txt_title.setText(R.string.dlg_passcode_enter);
                btn_set.setText(R.string.btn_enter);
                break;
        }

        // Starts from an empty entry with the submit button hidden; setCancelable(false) stops the
        // back key and outside taps from closing the dialog.
        counter = 0;
        pin_str = "";
        btn_set.setVisibility(View.GONE);
        setCancelable(false);

        refreshPinview();
    }

    public void setListener(Listener listener){
        this.mListener = listener;
    }

    /**
     * Reachable only with four to eight digits, because refreshPinview hides the button below
     * four. Each branch either succeeds, reports true and returns at once, or falls through to the
     * press counter below.
     */
    @OnClick(R.id.unlock_setbtn)
    void onClickSet() {
        switch (mode){
            case Const.PIN_MODE_SET:
                // Example: typing 1234 and pressing sets oldpin to 1234 and asks again; this press
                // itself still reaches the counter, so counter is 1 when confirming starts and two
                // unmatched confirmations end the dialog.
                oldpin = pin_str;
                mode = Const.PIN_MODE_CONFIRM;
                txt_title.setText(R.string.dlg_passcode_confirm);
                btn_set.setText(R.string.btn_confirm);
                pin_str = "";
                counter = 0;
                refreshPinview();
                break;
            case Const.PIN_MODE_CONFIRM:
                // A confirmation of a different length is left as typed with no message, but the
                // press is still counted.
                if(oldpin.length() == pin_str.length()) {
                    if(oldpin.equals(pin_str)){
                        // The saved code is what later dialogs read into oldpin in onCreate.
                        prefs.edit().putString(Const.PREF_PINCODE, pin_str).apply();
                        Toast.makeText(context, "Passcode has been installed.", Toast.LENGTH_SHORT).show();
                        if (mListener != null)
                            mListener.onResponse(true);
                        dismiss();
                        return;
                    }else{
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        pin_str = "";
                        refreshPinview();
                    }
                }

                break;
            case Const.PIN_MODE_REMOVE:
                if(oldpin.length() == pin_str.length()) {
                    if(oldpin.equals(pin_str)){
                        // Clearing stores an empty string rather than removing the key; onCreate
                        // reads both cases as an empty oldpin.
                        prefs.edit().putString(Const.PREF_PINCODE, "").apply();
                        Toast.makeText(context, "Passcode has been released.", Toast.LENGTH_SHORT).show();
                        if (mListener != null)
                            mListener.onResponse(true);
                        dismiss();
                        return;
                    }else{
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        pin_str = "";
                        refreshPinview();
                    }
                }else{
                    Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                    pin_str = "";
                    refreshPinview();
                }
                break;
            default:
                // PIN_MODE_ENTER and any unknown mode succeed only on an exact match with the
                // stored code.
                if(oldpin.length() == pin_str.length()) {
                    if(oldpin.equals(pin_str)) {
                        if (mListener != null)
                            mListener.onResponse(true);
                        dismiss();
                        return;
                    }else{
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        pin_str = "";
                        refreshPinview();
                    }
                }else{
                    Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                    pin_str = "";
                    refreshPinview();
                }

                break;
        }


        // A third press that did not match makes counter 3. The listener then receives false and
        // the dialog closes.
        counter++;

        if(counter > 2)
        {
            if(mListener != null)
                mListener.onResponse(false);
            Toast.makeText(context, "Failed enter passcode", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
    @OnClick(R.id.unlock_backbtn)
    void onClickBackSpace() {
        // Does nothing on an empty entry; otherwise drops the last digit, which can hide the
        // submit button again.
        if (pin_str.length() > 0) {
            pin_str = pin_str.substring(0, pin_str.length() - 1);
            refreshPinview();
        }
    }

    @OnClick(R.id.unlock_logoutBtn)
    void onClickLogout() {
        if(mListener != null)
            mListener.onResponse(false);
        dismiss();
    }

    /**
     * Each digit key ignores presses once eight digits are typed, matching the eight dots; the ten
     * handlers differ only in the digit appended.
     */
    @OnClick(R.id.unlock_tv_one)
    void onClickOne() {
        if (pin_str.length() >= 8) return;
        pin_str += "1";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_two)
    void onClickTwo() {
        if (pin_str.length() >= 8) return;
        pin_str += "2";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_three)
    void onClickThree() {
        if (pin_str.length() >= 8) return;
        pin_str += "3";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_four)
    void onClickFour() {
        if (pin_str.length() >= 8) return;
        pin_str += "4";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_five)
    void onClickFive() {
        if (pin_str.length() >= 8) return;
        pin_str += "5";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_six)
    void onClickSix() {
        if (pin_str.length() >= 8) return;
        pin_str += "6";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_seven)
    void onClickSeven() {
        if (pin_str.length() >= 8) return;
        pin_str += "7";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_eight)
    void onClickEight() {
        if (pin_str.length() >= 8) return;
        pin_str += "8";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_nine)
    void onClickNine() {
        if (pin_str.length() >= 8) return;
        pin_str += "9";
        refreshPinview();
    }

    @OnClick(R.id.unlock_tv_zero)
    void onClickZero() {
        if (pin_str.length() >= 8) return;
        pin_str += "0";
        refreshPinview();
    }

    /**
     * Resets every dot to the zero-digit state, then fills or reveals dots for the current length.
     * Example: with six digits, dots 1 to 4 switch to filled and dots 5 and 6 become visible,
     * while 7 and 8 stay hidden.
     */
    private void refreshPinview() {
        iv_pin1.setImageResource(R.drawable.empty_dot);
        iv_pin2.setImageResource(R.drawable.empty_dot);
        iv_pin3.setImageResource(R.drawable.empty_dot);
        iv_pin4.setImageResource(R.drawable.empty_dot);
        iv_pin5.setImageResource(R.drawable.filled_dot);
        iv_pin6.setImageResource(R.drawable.filled_dot);
        iv_pin7.setImageResource(R.drawable.filled_dot);
        iv_pin8.setImageResource(R.drawable.filled_dot);
        iv_pin5.setVisibility(View.GONE);
        iv_pin6.setVisibility(View.GONE);
        iv_pin7.setVisibility(View.GONE);
        iv_pin8.setVisibility(View.GONE);

        // Only the dot for the newest digit fades in; after a backspace the new last dot animates
        // again.
        Animation animation_fadein = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        // Length 0 matches no branch, so all four visible dots stay empty.
        if (pin_str.length() == 1) {
            iv_pin1.setImageResource(R.drawable.filled_dot);

            iv_pin1.setAnimation(animation_fadein);
        } else if (pin_str.length() == 2) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);

            iv_pin2.setAnimation(animation_fadein);
        } else if (pin_str.length() == 3) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);

            iv_pin3.setAnimation(animation_fadein);
        } else if (pin_str.length() == 4) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);

            iv_pin4.setAnimation(animation_fadein);
        } else if (pin_str.length() == 5) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);

            iv_pin5.setAnimation(animation_fadein);
        } else if (pin_str.length() == 6) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);

            iv_pin6.setAnimation(animation_fadein);
        } else if (pin_str.length() == 7) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin7.setVisibility(View.VISIBLE);

            iv_pin7.setAnimation(animation_fadein);
        } else if (pin_str.length() == 8) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin7.setVisibility(View.VISIBLE);
            iv_pin8.setVisibility(View.VISIBLE);

            iv_pin8.setAnimation(animation_fadein);
        }

        // The submit button appears from four digits on, so every submitted or saved code is four
        // to eight digits long.
        if(pin_str.length() > 3) {
            btn_set.setVisibility(View.VISIBLE);
        }
        else
            btn_set.setVisibility(View.GONE);
    }
}
