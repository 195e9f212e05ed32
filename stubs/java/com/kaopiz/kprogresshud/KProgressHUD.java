/*
 * Stand-in for the KProgressHUD library, which no package registry serves: a plain progress dialog
 * that shows its label, with only the members the app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.ProgressDialog;
import android.content.Context;

public class KProgressHUD {
    private final ProgressDialog dialog;

    private KProgressHUD(Context context) {
        dialog = new ProgressDialog(context);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setLabel(String label) {
        dialog.setMessage(label);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
