/*
 * Makes sure the category list is stored locally before the app moves to LoginActivity. onCreate
 * checks the category count in Dbhelper: with any rows it goes straight on, and with none it calls
 * get_category. get_category posts the API key and client id and stores the categories that come
 * back. A non-empty list leads to LoginActivity and finishes this screen. Any failure, or an empty
 * list, shows the reload views, and tapping them calls get_category again.
 */
package com.valvoria.services.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvoria.services.MyApplication;
import com.valvoria.services.R;
import com.valvoria.services.config.Config;
import com.valvoria.services.model.Category;
import com.valvoria.services.utils.Dbhelper;
import com.valvoria.services.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private static String tag = WelcomeActivity.class.getSimpleName();

    private Dbhelper db;
    private Utils utils;

    public AVLoadingIndicatorView loading;

    private ImageView reload;
    private TextView reloadtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        db = new Dbhelper(getApplicationContext());
        utils = new Utils(this);

        loading = (AVLoadingIndicatorView) findViewById(R.id.loading);

        reload = (ImageView) findViewById(R.id.reload);
        reloadtx = (TextView) findViewById(R.id.reload_text);

        // Any stored category skips the network call, so the list is fetched from the server only
        // while the table is empty.
        if (db.get_cat_count() == 0) {
            get_category();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // finish removes this screen from the back stack, so back from LoginActivity does not
            // return here.
            finish();
        }

        reload.setOnClickListener(this);
        reloadtx.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both reload views use this handler and v is not inspected, so any click routed here
        // retries the fetch.
        get_category();
    }

    private void get_category() {
        // Loading state first, so the reload views stay hidden until this attempt ends.
        loading.setVisibility(View.VISIBLE);
        reload.setVisibility(View.GONE);
        reloadtx.setVisibility(View.GONE);
        // The client id comes from utils.getimei() only when checkPermission reports the
        // phone-state permission granted. Otherwise the reload views come back with an alert and
        // no request is queued.
        if (MyApplication.getInstance().getPrefManager().getClientid() == null) {
            if (!utils.checkPermission(Manifest.permission.READ_PHONE_STATE, R.string.READ_PHONE_STATE, 100)) {
                loading.setVisibility(View.GONE);
                reload.setVisibility(View.VISIBLE);
                reloadtx.setVisibility(View.VISIBLE);
                showAlert(getString(R.string.READ_PHONE_STATE) + " " + getString(R.string.is_neccessary));
                return;
            } else
                MyApplication.getInstance().getPrefManager().setClientid(utils.getimei());
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.url_getcategory, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(tag, "response: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.getBoolean("error")) {
                        JSONArray cats = obj.getJSONArray("cats");
                        // Rows are stored only once every entry has parsed, so a malformed entry
                        // stores none and the next start fetches the list again.
                        Category[] parsed = new Category[cats.length()];
                        for (int i = 0; i < cats.length(); i++) {
                            JSONObject cat = cats.getJSONObject(i);
                            Category c = new Category();
                            // Each entry needs an integer id and a string name. A missing key
                            // throws here and goes to the catch below, which shows the network
                            // alert and the reload views.
                            c.setId(cat.getInt("id"));
                            c.setName(cat.getString("name"));
                            parsed[i] = c;
                        }
                        for (Category c : parsed) {
                            db.insert_cat(c);
                        }
                        // Only a non-empty list moves on to LoginActivity; else retry shows.
                        if (cats.length() > 0) {
                            Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            loading.setVisibility(View.GONE);
                            reload.setVisibility(View.VISIBLE);
                            reloadtx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A server-reported error shows its msg and offers a reload; nothing is
                        // stored.
                        showAlert(obj.getString("msg"));
                        loading.setVisibility(View.GONE);
                        reload.setVisibility(View.VISIBLE);
                        reloadtx.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    Log.e(tag, "json parsing error: " + e.getMessage());
                    showAlert(getString(R.string.check_network));
                    loading.setVisibility(View.GONE);
                    reload.setVisibility(View.VISIBLE);
                    reloadtx.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "on error:" + error.getMessage());
                showAlert(getString(R.string.check_network));
                loading.setVisibility(View.GONE);
                reload.setVisibility(View.VISIBLE);
                reloadtx.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the API key and client id are sent; unlike the details and comment
                // requests, there is no catid or code.
                params.put("key", Config.api_key);
                params.put("deviceid", MyApplication.getInstance().getPrefManager().getClientid());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 7,
                1.0f));
        // The 5000 ms timeout with up to 7 retries applies here too, and the URL doubles as the
        // tag cancelled in onDestroy.
        MyApplication.getInstance().addToRequestQueue(strReq,
                Config.url_getcategory);

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending fetch keeps its callbacks from starting LoginActivity or touching
        // views after this screen is gone.
        MyApplication.getInstance().cancelPendingRequests(Config.url_getcategory);
    }

    /**
     * The empty OK listener relies on the button's built-in dismiss, and the back key can also
     * close the dialog.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
