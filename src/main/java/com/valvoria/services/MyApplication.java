/*
 * Keeps the one Application instance for static access and two shared objects that are built on
 * first use: a PrefManager and a Volley RequestQueue. Activities queue tagged requests through
 * addToRequestQueue and cancel them later by the same tag.
 */
package com.valvoria.services;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance gives null before Application.onCreate has run.
     */
    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;
    private PrefManager pref;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public PrefManager getPrefManager() {
        if (pref == null) {
            pref = new PrefManager(this);
        }
        return pref;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        if (mRequestQueue == null) {
            // Built from the application context the first time a request is added, so the queue
            // is not tied to any one activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // The tag has to be set before the request is added so that cancelPendingRequests(tag) can
        // match it.
        req.setTag(tag);
        mRequestQueue.add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
