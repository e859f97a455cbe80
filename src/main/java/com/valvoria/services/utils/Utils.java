/*
 * Helpers bound to one Activity: a runtime permission check that starts the system request when
 * needed, a device identifier read with a fallback, and a one-button alert dialog.
 */
package com.valvoria.services.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.valvoria.services.R;

public class Utils {

    /**
     * Used as the context for system services, toasts, dialogs and permission requests.
     */
    private Activity activity;

    public Utils(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when granted; else asks for it, with stringRes as the reason once refused, and is false.
     */
    public boolean checkPermission(String permission, int stringRes, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // True only after the user has already refused the permission once without choosing not to
        // be asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, stringRes, Toast.LENGTH_LONG).show();
        }
        // The answer arrives later in the activity's permission callback with requestCode. This
        // call returns false even if the user then grants the permission, so callers must check
        // again.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * The device id, else ANDROID_ID where the platform refuses it; never null.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getimei() {
        String id = null;
        try {
            // getDeviceId needs READ_PHONE_STATE and may give null where no such id is available.
            id = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // refused since Android 10
        }
        if (id == null) {
            // ANDROID_ID is read through the content resolver and needs no permission.
            id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * One OK button; pressing it only dismisses the dialog.
     */
    public void showAlert(String msg) {
        // setCancelable(true) also lets the back key dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create().show();
    }
}
