// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the real one gets its token from its maker's servers).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Makes a random token once and keeps it on the device, in the SharedPreferences file
 * "com.google.firebase.iid" under "token". Until FirebaseInstanceIdService has given the app
 * context, the token is kept in memory only, and is written to the file once the context is known.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";
    private static final String TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private Context context;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // called by FirebaseInstanceIdService when it starts
    synchronized void setContext(Context context) {
        Context appContext = context.getApplicationContext();
        // another app context (a new test run) has its own token
        if (this.context != null && this.context != appContext) {
            token = null;
        }
        this.context = appContext;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (token == null && prefs != null) {
            token = prefs.getString(TOKEN, null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        if (prefs != null && !prefs.contains(TOKEN)) {
            prefs.edit().putString(TOKEN, token).apply();
        }
        return token;
    }
}
