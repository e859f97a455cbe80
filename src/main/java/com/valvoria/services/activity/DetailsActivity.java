/*
 * Fetches one service's description and photo from the server and shows them, with a retry state
 * when loading fails. getdata posts the id and type extras from the launching intent along with
 * the stored client id, code and category id. The screen moves among three view states: showDialog
 * for loading, hideDialog for content and showReload for failure. The retry views call getdata
 * again through onClick. Tapping the photo opens ImageActivity with the photo name from the last
 * successful response, and onDestroy cancels any request still queued under the details URL.
 */
package com.valvoria.services.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvoria.services.MyApplication;
import com.valvoria.services.R;
import com.valvoria.services.config.Config;
import com.valvoria.services.utils.Dbhelper;
import com.valvoria.services.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private static String tag = DetailsActivity.class.getSimpleName();
    private Toolbar toolbar;
    private ImageView toolbarimg, back, img;
    private TextView text;
    private ProgressBar loading;
    private ImageView reload;
    private TextView reload_text;
    private Utils utils;
    private Dbhelper db;
    private ScrollView scrollView;
    private CardView card;
    /**
     * id and type come from the intent and are posted as sid and type. photo is set only by a
     * successful response and stays null until then.
     */
    private String id, type, photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_activity);
        utils = new Utils(this);
        db = new Dbhelper(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        text = (TextView) findViewById(R.id.text);
        img = (ImageView) findViewById(R.id.img);
        card = (CardView) findViewById(R.id.card);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbarimg = (ImageView) findViewById(R.id.toobarimg);
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        String headerphoto = getIntent().getStringExtra("header");
        if (headerphoto != null) {
            Glide.with(this).load(Config.url_img + headerphoto).into(toolbarimg);
        }
        loading = (ProgressBar) findViewById(R.id.loading);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        reload = (ImageView) findViewById(R.id.reload);
        reload_text = (TextView) findViewById(R.id.reload_text);

        reload.setOnClickListener(this);
        reload_text.setOnClickListener(this);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the file name is passed; ImageActivity adds Config.url_img itself.
                startActivity(new Intent(DetailsActivity.this, ImageActivity.class).putExtra("img", photo));
            }
        });
        // Loading starts at once, so the loading state is the first one shown.
        getdata();
    }

    private void getdata() {
        // Entering the loading state hides the retry views left by an earlier failure, so each
        // retry tap starts from the same state.
        showDialog();
        // Client id rule as on the other screens: the id comes from utils.getimei() only when
        // checkPermission reports the phone-state permission granted. Otherwise the retry state
        // appears and no request is queued.
        if (MyApplication.getInstance().getPrefManager().getClientid() == null) {
            if (!utils.checkPermission(Manifest.permission.READ_PHONE_STATE, R.string.READ_PHONE_STATE, 100)) {
                showAlert(getString(R.string.READ_PHONE_STATE) + " " + getString(R.string.is_neccessary));
                showReload();
                return;
            } else
                MyApplication.getInstance().getPrefManager().setClientid(utils.getimei());
        }
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.url_service_details, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(tag, "response: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (!obj.getBoolean("error")) {
                        JSONObject s = obj.getJSONObject("service");
                        // hideDialog runs before the fields are read. If description or photo is
                        // missing, the JSONException path calls showReload and hides the content
                        // again.
                        hideDialog();
                        text.setText(s.getString("description"));
                        photo = s.getString("photo");
                        // An empty photo name hides the image card. Otherwise Glide shows a
                        // half-size thumbnail first, then the full image.
                        if (photo.equals("")) {
                            card.setVisibility(View.GONE);
                        } else {
                            card.setVisibility(View.VISIBLE);
                            Glide.with(DetailsActivity.this).load(Config.url_img + photo).thumbnail(0.5f).into(img);
                        }
                    } else {
                        // A server-reported error shows its msg and leaves the retry views up, so
                        // the user can try again.
                        showAlert(obj.getString("msg"));
                        showReload();
                    }

                } catch (JSONException e) {
                    Log.e(tag, "json parsing error: " + e.getMessage());
                    showAlert(getString(R.string.check_network));
                    showReload();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "on error:" + error.getMessage());
                showAlert(getString(R.string.check_network));
                showReload();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley builds this when it sends, using the id and type captured in onCreate and
                // the client id stored above.
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", Config.api_key);
                params.put("deviceid", MyApplication.getInstance().getPrefManager().getClientid());
                params.put("code", MyApplication.getInstance().getPrefManager().getcode());
                params.put("catid", "" + MyApplication.getInstance().getPrefManager().getcatid());
                params.put("sid", id);
                params.put("type", type);
                return params;
            }

        };

// Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 7,
                1.0f));
        // Same 5000 ms, 7-retry policy as the other screens. The URL is the tag that onDestroy
        // cancels by.
        MyApplication.getInstance().addToRequestQueue(strReq,
                Config.url_service_details);

    }

    @Override
    public void onClick(View view) {
        // Both retry views share this handler; any other view id falls through and does nothing.
        switch (view.getId()) {
            case R.id.reload:
            case R.id.reload_text:
                getdata();
                break;
        }
    }

    /**
     * Loading state: only the progress bar is visible.
     */
    private void showDialog() {
        loading.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        reload.setVisibility(View.GONE);
        reload_text.setVisibility(View.GONE);

    }

    /**
     * Failure state: the content and the progress bar are hidden, and both retry views show with
     * the retry label.
     */
    private void showReload() {
        reload_text.setText(R.string.retry);
        scrollView.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        reload.setVisibility(View.VISIBLE);
        reload_text.setVisibility(View.VISIBLE);

    }

    /**
     * Content state: the scroll view shows, and every loading and retry view is hidden.
     */
    private void hideDialog() {
        scrollView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        reload.setVisibility(View.GONE);
        reload_text.setVisibility(View.GONE);
    }

    public void showAlert(String msg) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps a late response from updating views of a destroyed screen.
        MyApplication.getInstance().cancelPendingRequests(Config.url_service_details);
    }
}
