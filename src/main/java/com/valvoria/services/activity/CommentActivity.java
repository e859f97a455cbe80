/*
 * Lets the user send a comment form to the server and shows the stored contact details beside it.
 * onCreate fills the contact text views from the local Dbhelper record, loads an optional header
 * image, and sends the button tap through validateForm to sendcomment. sendcomment makes sure a
 * client id is stored, then queues one Volley POST. Its callbacks bring the button back, show the
 * server's message in showAlert and, on success, clear the form. The request is tagged with its
 * URL so onDestroy can cancel it if the screen closes first.
 */
package com.valvoria.services.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valvoria.services.MyApplication;
import com.valvoria.services.R;
import com.valvoria.services.config.Config;
import com.valvoria.services.model.Contact;
import com.valvoria.services.utils.Dbhelper;
import com.valvoria.services.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {
    private static String tag = CommentActivity.class.getSimpleName();
    public Utils utils;
    private Toolbar toolbar;
    public ImageView toolbarimg, back;
    private ProgressBar loading;
    private EditText name, family, phone, comment;
    private Button bt;
    private TextView website, email, contactno, description;
    /**
     * In this class db is read only once, in onCreate, for the contact block; the form itself is
     * never written locally.
     */
    public Dbhelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comment_activity);

        utils = new Utils(this);

        db = new Dbhelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        loading = (ProgressBar) findViewById(R.id.loading_send);

        name = (EditText) findViewById(R.id.name);
        family = (EditText) findViewById(R.id.family);
        phone = (EditText) findViewById(R.id.phone);
        comment = (EditText) findViewById(R.id.comment);

        website = (TextView) findViewById(R.id.website);
        email = (TextView) findViewById(R.id.email);
        contactno = (TextView) findViewById(R.id.contactno);
        description = (TextView) findViewById(R.id.description);

        // The contact row is read on the main thread each time the screen is created, and nothing
        // here refreshes the four text views afterwards.
        Contact cc = db.get_contact();
        website.setText(cc.getWebsite());
        email.setText(cc.getEmail());
        contactno.setText(cc.getPhone());
        description.setText(cc.getDescription());

        bt = (Button) findViewById(R.id.send);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm returns true when a required field is blank, so the request goes
                // out only when it returns false. On failure the fields already carry their error
                // marks.
                if (!validateForm()) {
                    sendcomment();
                }
            }
        });
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbarimg = (ImageView) findViewById(R.id.toobarimg);

        // The header extra is a file name appended to Config.url_img; without the extra, the
        // toolbar image keeps what the layout gives it.
        String headerphoto = getIntent().getStringExtra("header");

        if (headerphoto != null) {
            Glide.with(this).load(Config.url_img + headerphoto).into(toolbarimg);
        }

    }

    private void sendcomment() {
        // The button stays hidden while the request runs, so another tap cannot queue a second
        // POST; every exit path below shows it again.
        loading.setVisibility(View.VISIBLE);
        bt.setVisibility(View.GONE);
        // The deviceid parameter is the stored client id. When none is stored, it is set from
        // utils.getimei() only if checkPermission reports the phone-state permission granted.
        // Otherwise the button comes back, the user is told the permission is required, and
        // nothing is sent.
        if (MyApplication.getInstance().getPrefManager().getClientid() == null) {
            if (!utils.checkPermission(Manifest.permission.READ_PHONE_STATE, R.string.READ_PHONE_STATE, 100)) {
                loading.setVisibility(View.GONE);
                bt.setVisibility(View.VISIBLE);
                showAlert(getString(R.string.READ_PHONE_STATE) + " " + getString(R.string.is_neccessary));
                return;
            } else
                MyApplication.getInstance().getPrefManager().setClientid(utils.getimei());
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.url_sendcomment, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e(tag, "response: " + response);
                // A body that is not JSON, or that lacks the boolean error or the msg string,
                // lands in the catch and is reported as a network problem.
                try {
                    JSONObject obj = new JSONObject(response);
                    loading.setVisibility(View.GONE);
                    bt.setVisibility(View.VISIBLE);
                    // On success the four inputs are cleared before the server's msg is shown. On
                    // a server-side error the inputs keep their text, so the user can edit and
                    // send again.
                    if (!obj.getBoolean("error")) {
                        name.setText("");
                        family.setText("");
                        phone.setText("");
                        comment.setText("");
                        showAlert(obj.getString("msg"));
                    } else {
                        showAlert(obj.getString("msg"));
                    }

                } catch (JSONException e) {
                    Log.e(tag, "json parsing error: " + e.getMessage());
                    showAlert(getString(R.string.check_network));
                    loading.setVisibility(View.GONE);
                    bt.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "on error:" + error.getMessage());
                showAlert(getString(R.string.check_network));
                loading.setVisibility(View.GONE);
                bt.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the field text is read at
                // send time, not when sendcomment ran. Concatenating with an empty string turns
                // the category id into text.
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", Config.api_key);
                params.put("deviceid", MyApplication.getInstance().getPrefManager().getClientid());
                params.put("catid", "" + MyApplication.getInstance().getPrefManager().getcatid());
                params.put("code", MyApplication.getInstance().getPrefManager().getcode());
                params.put("cname", name.getText().toString());
                params.put("clname", family.getText().toString());
                params.put("cphone", phone.getText().toString());
                params.put("ccomment", comment.getText().toString());
                return params;
            }

        };

// Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 7,
                1.0f));
        // The retry policy above sets a 5000 ms first timeout and up to 7 retries, with the
        // backoff multiplier scaling the timeout after each one. A dead connection can therefore
        // take several timeouts before onErrorResponse runs. The URL is also the queue tag.
        MyApplication.getInstance().addToRequestQueue(strReq,
                Config.url_sendcomment);

    }

    /**
     * The OK listener is empty because a dialog button already dismisses the dialog, and
     * setCancelable lets the back key close it too.
     */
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

    /**
     * Checks name, phone and comment for text after trimming; family may stay empty. Every blank
     * field gets its own error mark instead of stopping at the first one. Example: name "  ",
     * phone "5", comment "hi" marks only name and returns true.
     */
    private Boolean validateForm() {
        Boolean error = false;
        if (name.getText().toString().trim().equals("")) {
            name.setError(getString(R.string.name) + " " + getString(R.string.rq));
            error = true;
        }
        if (phone.getText().toString().trim().equals("")) {
            phone.setError(getString(R.string.phone) + " " + getString(R.string.rq));
            error = true;
        }
        if (comment.getText().toString().trim().equals("")) {
            comment.setError(getString(R.string.comment) + " " + getString(R.string.rq));
            error = true;
        }
        return error;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the tag used when queuing drops an unfinished send, so its callbacks do
        // not reach this activity's views after it is gone.
        MyApplication.getInstance().cancelPendingRequests(Config.url_sendcomment);
    }

}
