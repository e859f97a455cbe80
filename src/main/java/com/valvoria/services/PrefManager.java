/*
 * Wraps the private SharedPreferences file "services" with a getter and a setter for each of three
 * keys.
 */
package com.valvoria.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device id, and the category and code chosen at login, sent with every later request.
 */
public class PrefManager {

    private SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences("services", Context.MODE_PRIVATE);
    }

    public String getClientid() {
        // Null until it is first set; MainActivity takes null as the cue to read a device id.
        return pref.getString("clientid", null);
    }

    public void setClientid(String clientid) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        pref.edit().putString("clientid", clientid).apply();
    }

    public int getcatid() {
        // 0 when no category has ever been saved.
        return pref.getInt("catid", 0);
    }

    public void setcatid(int catid) {
        pref.edit().putInt("catid", catid).apply();
    }

    public String getcode() {
        return pref.getString("code", null);
    }

    public void setcode(String code) {
        pref.edit().putString("code", code).apply();
    }
}
