/*
 * Turns server messages into alert dialogs. parseForNotice looks for error, notice and maintenance
 * keys in a JSON response and forwards each one it finds to GameConstants.displayNotice, with type
 * 1 for an error and 0 otherwise. postNotice builds the dialog, using the type to choose its icon.
 */
package com.EvnoLin.SayTheSameThing.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeUtil {
    private static final LogUtil log = new LogUtil(NoticeUtil.class.getSimpleName());

    public static void postNotice(final FragmentActivity activity, final String message,
            final int type, final DialogInterface.OnClickListener dialogClickListener) {
        log.d("message=" + message);
        // The dialog is built on the UI thread, so postNotice may be called from a background
        // thread such as a network callback.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder d = new AlertDialog.Builder(activity);
                d.setPositiveButton(R.string.ok, dialogClickListener);
                d.setMessage(message);
                // Type 1 selects the alert icon; every other value selects the info icon.
                if (type == 1) {
                    d.setIcon(android.R.drawable.ic_dialog_alert);
                } else {
                    d.setIcon(android.R.drawable.ic_dialog_info);
                }
                d.setCancelable(true);
                d.create().show();
            }
        });
    }

    public static void postNotice(final FragmentActivity activity, final String message,
            final int type) {
        // A null click listener leaves the OK button to simply dismiss the dialog.
        postNotice(activity, message, type, null);
    }


    /**
     * The three keys are checked independently, so a response carrying both error and notice
     * produces two notices.
     */
    public static void parseForNotice(JSONObject result) throws JSONException {
        if (result.has("error")) {
            GameConstants.getInstance().displayNotice(result.getString("error"), 1);
        }
        if (result.has("notice")) {
            GameConstants.getInstance().displayNotice(result.getString("notice"), 0);
        }
        if (result.has("maintenance")) {
            GameConstants.getInstance().displayNotice(result.getString("maintenance"), 0);
        }
    }
}
