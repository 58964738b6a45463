// Stand-in for Pushy's me.pushy.sdk.Pushy (the real one registers with and listens to its maker's servers).
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Listens to nothing. The device token is made once and kept in the SharedPreferences file
 * "me.pushy.sdk" under "token".
 */
public class Pushy {

    private static final String PREFS = "me.pushy.sdk";
    private static final String TOKEN = "token";

    public static void listen(Context context) {
        Log.d("Pushy", "listen: no connection (stand-in)");
    }

    public static synchronized String register(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN, token).apply();
        }
        return token;
    }
}
