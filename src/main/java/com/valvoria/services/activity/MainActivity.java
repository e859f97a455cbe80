/*
 * Loads the group for the stored category and code. getgroup posts the api key, device id,
 * category id and code. A good reply sets the header photo, replaces the stored contact and fills
 * the list with service names. showState switches the screen between loading, failed (the reload
 * controls) and the list. Tapping a row opens DetailsActivity with that service's id, type and the
 * header. Both reload controls fall to the default branch of onClick and call getgroup again.
 * onDestroy cancels any getgroup request still pending.
 */
package com.valvoria.services.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.valvoria.services.MyApplication;
import com.valvoria.services.PrefManager;
import com.valvoria.services.R;
import com.valvoria.services.config.Config;
import com.valvoria.services.model.Contact;
import com.valvoria.services.utils.Dbhelper;
import com.valvoria.services.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The services of the category and code chosen at login, under the group's header photo; keeps the
 * group's contact for CommentActivity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for request and parse failures.
     */
    private static String tag = MainActivity.class.getSimpleName();
    private ListView list;
    private Utils utils;
    /**
     * Header image file name from the last good reply, passed on to DetailsActivity and
     * CommentActivity. It is null until a reply arrives.
     */
    private String header;
    /**
     * The reply's services array. Its indexes match the list rows because the names are added in
     * the same order.
     */
    private JSONArray services;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        utils = new Utils(this);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the array directly; for example row 1 gives the second
                // service object.
                JSONObject s = services.optJSONObject(position);
                startActivity(new Intent(MainActivity.this, DetailsActivity.class).putExtra("id", s.optString("id"))
                        .putExtra("type", s.optString("type")).putExtra("header", header));
            }
        });
        findViewById(R.id.add_comment).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.reload).setOnClickListener(this);
        findViewById(R.id.reload_text).setOnClickListener(this);
        getgroup();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_comment:
                startActivity(new Intent(this, CommentActivity.class).putExtra("header", header));
                break;
            case R.id.back:
                onBackPressed();
                break;
            default:
                getgroup();
        }
    }

    /**
     * busy shows only the loading view; failed shows both reload controls. The list is visible
     * only when neither is true, as after a good reply with showState(false, false).
     */
    private void showState(boolean busy, boolean failed) {
        findViewById(R.id.loading).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.reload).setVisibility(failed ? View.VISIBLE : View.GONE);
        findViewById(R.id.reload_text).setVisibility(failed ? View.VISIBLE : View.GONE);
        list.setVisibility(busy || failed ? View.GONE : View.VISIBLE);
    }

    /**
     * The alert and the reload controls appear together, so every failure path leaves a way to
     * retry.
     */
    private void fail(String msg) {
        utils.showAlert(msg);
        showState(false, true);
    }

    private void getgroup() {
        showState(true, false);
        final PrefManager pref = MyApplication.getInstance().getPrefManager();
        // A device id is read only once and then kept in prefs. The first time needs
        // READ_PHONE_STATE. If the permission is still being requested, checkPermission returns
        // false, so this attempt fails and the user has to tap reload after granting it.
        if (pref.getClientid() == null) {
            if (!utils.checkPermission(Manifest.permission.READ_PHONE_STATE, R.string.READ_PHONE_STATE, 100)) {
                fail(getString(R.string.READ_PHONE_STATE) + " " + getString(R.string.is_neccessary));
                return;
            }
            pref.setClientid(utils.getimei());
        }
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.url_getgroup, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // The server's own refusal: its msg, such as "Wrong category or code", becomes
                    // the alert.
                    if (obj.getBoolean("error")) {
                        fail(obj.getString("msg"));
                        return;
                    }
                    header = obj.getString("header");
                    // The image address is the image base plus the file name, for example
                    // img/header1.png.
                    Glide.with(MainActivity.this).load(Config.url_img + header).into((ImageView) findViewById(R.id.toobarimg));
                    JSONObject c = obj.getJSONObject("contact");
                    // Replaces the stored contact on every good reply, so CommentActivity reads
                    // the contact of the group that was last loaded.
                    new Dbhelper(MainActivity.this).insert_contact(new Contact(c.getString("website"),
                            c.getString("email"), c.getString("phone"), c.getString("description")));
                    services = obj.getJSONArray("services");
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < services.length(); i++) {
                        names.add(services.getJSONObject(i).getString("name"));
                    }
                    list.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, names));
                    showState(false, false);
                } catch (JSONException e) {
                    Log.e(tag, "json parsing error: " + e.getMessage());
                    fail(getString(R.string.check_network));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "on error:" + error.getMessage());
                fail(getString(R.string.check_network));
            }
        }) {

            // Volley calls this when it builds the form body, so the prefs are read at send time.
            // The catid int becomes a string, for example 1 becomes "1".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", Config.api_key);
                params.put("deviceid", pref.getClientid());
                params.put("catid", "" + pref.getcatid());
                params.put("code", pref.getcode());
                return params;
            }
        };
        // 5 s timeout and up to 7 retries. With multiplier 1.0, Volley adds the current timeout to
        // itself after each retry (5 s, 10 s, 20 s and so on) for up to eight attempts.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 7, 1.0f));
        // Tagged with the URL constant; onDestroy cancels by that same constant.
        MyApplication.getInstance().addToRequestQueue(strReq, Config.url_getgroup);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelPendingRequests(Config.url_getgroup);
    }
}
