/*
 * Login screen for a place passed in the intent. Once both fields are filled it calls the SDK
 * login, and it opens the queue screen only if the returned auth covers that place, otherwise
 * showing an error.
 */
package com.lanravex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBAuth;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.misc.DateTimeUtils;

import org.parceler.Parcels;

public class AuthActivity extends BaseActivity {
    @Bind(R.id.username) EditText username;
    @Bind(R.id.password) EditText password;
    LBPlace place;
    LBClient api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come before setupToolbarTitle, which uses the toolbar views that binding
        // fills.
        bindLayout(R.layout.activity_auth);

        place = Parcels.unwrap(getIntent().getParcelableExtra("com.lanravex.EXTRA_PLACE"));
        setupToolbarTitle(place.name);

        api = LBClient.getInstance();
    }

    @OnClick(R.id.submit)
    void onSubmit() {
        if(!DateTimeUtils.isBlank(username) && !DateTimeUtils.isBlank(password)) {
            // The callback is passed first, then the username and the password.
            api.login(new RetryCallback<LBAuth>() {
                @Override
                public void onSuccess(LBAuth result) {
                    // A null result is shown as bad credentials; a non-null result that does not
                    // authorize this place is shown as access denied.
                    if (result != null) {
                        if (LBClient.getInstance().isPlaceAuthorized(place)) {
                            Intent intent = new Intent(AuthActivity.this, QueueActivity.class);

                            intent.putExtra("com.lanravex.EXTRA_PLACE", Parcels.wrap(place));
                            intent.putExtra("com.lanravex.EXTRA_AUTH", true);

                            startActivity(intent);
                            // finish removes the login screen, so going back from the queue screen
                            // does not return here.
                            finish();
                        } else {
                            Utils.showMessage(AuthActivity.this, getString(R.string.access_denied));
                        }
                    } else {
                        Utils.showMessage(AuthActivity.this, getString(R.string.bad_credentials));
                    }
                }
            },
            username.getText().toString(),
            password.getText().toString()
            );
        } else {
            // Each blank field gets its own error, so both can be flagged at once.
            if(DateTimeUtils.isBlank(username)) username.setError(getString(R.string.empty_username));
            if(DateTimeUtils.isBlank(password)) password.setError(getString(R.string.empty_password));
        }
    }

    @Subscribe
    @Override
    public void onTicketUpdate(TicketChangedEvent event) {
        super.onTicketUpdate(event);
    }
}
