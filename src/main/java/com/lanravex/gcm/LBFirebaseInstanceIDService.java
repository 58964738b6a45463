/*
 * Registers a refreshed Firebase push token in two independent ways: it links the device to an
 * anonymous Mixpanel profile and it sends the token to the backend. onTokenRefresh reads the new
 * token and starts both requests. trackAnonymousUser fetches a client id from LBClient and only
 * then configures Mixpanel. sendTokenToServer records the outcome as a boolean under the
 * prefs_token_sent preference key. Neither request waits for or uses the other's result.
 */
package com.lanravex.gcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.network.RetryCallback;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LBFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
        trackAnonymousUser(refreshedToken);
        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(final String token) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // send the token to the server and remember in the preferences whether it was sent

        LBClient.getInstance().savePushToken(new RetryCallback<String>() {
            @Override
            public void onSuccess(String data) {
                prefs.edit().putBoolean(getString(R.string.prefs_token_sent), true).apply();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                prefs.edit().putBoolean(getString(R.string.prefs_token_sent), false).apply();
            }

            // super.onResponse runs first, so for a response with a null body the false written
            // here is the last write and overrides anything the superclass handling stored.
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                super.onResponse(call, response);
                if (response.body() == null) {
                    prefs.edit().putBoolean(getString(R.string.prefs_token_sent), false).apply();
                }
            }
        }, token, true);
    }

    /**
     * Mixpanel is configured only inside onSuccess, so the id passed to identify is the one
     * returned by fetchClientId.
     */
    private void trackAnonymousUser(final String token) {
        LBClient.getInstance().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                String projectToken = getString(R.string.mixpanel_token);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), projectToken);
                mixpanel.getPeople().identify(userId);
                mixpanel.getPeople().set("Type", "Anonymous");
                // A JSON error here is only logged, and the push registration id below is still
                // set.
                try {
                    JSONObject props = new JSONObject();
                    props.put("User Type", "Anonymous");
                    mixpanel.registerSuperProperties(props);
                } catch (Exception e) {
                    Log.i("MY_LOG", "json exception mixpanel");
                }

                mixpanel.getPeople().setPushRegistrationId(token);
            }
        });
    }
}
