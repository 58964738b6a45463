/*
 * Registers the device with Pushy and sends the resulting device token to the backend. The outcome
 * is recorded under the prefs_pushy_token_sent preference key, separate from the Firebase flag.
 * Because this is an IntentService, onHandleIntent runs on a worker thread, so the Pushy.register
 * call happens off the main thread.
 */
package com.lanravex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.network.RetryCallback;

import me.pushy.sdk.Pushy;

import retrofit2.Call;
import retrofit2.Response;

public class PushyTokenService extends IntentService {

    public PushyTokenService() {
        super("PushyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Your app's Pushy Device Token
        try {
            String deviceToken = Pushy.register(getApplicationContext());

            LBClient.getInstance().savePushToken(new RetryCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    prefs.edit().putBoolean(getString(R.string.prefs_pushy_token_sent), true).apply();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    prefs.edit().putBoolean(getString(R.string.prefs_pushy_token_sent), false).apply();
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // super.onResponse runs first, so a null body ends with the flag false
                    // regardless of what the superclass handling stored.
                    super.onResponse(call, response);
                    if (response.body() == null) {
                        prefs.edit().putBoolean(getString(R.string.prefs_pushy_token_sent), false).apply();
                    }
                }
            }, deviceToken, false);
        } catch (Exception e) {
            // If registration or the save call throws, the flag is set to false here directly.
            Log.d("MY_LOG", "Failed to complete token refresh", e);
            prefs.edit().putBoolean(getString(R.string.prefs_pushy_token_sent), false).apply();
        }

    }

}
