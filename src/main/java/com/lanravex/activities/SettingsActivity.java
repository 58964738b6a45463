/*
 * Lets the user view, change or clear the registered mobile number, and open the license and
 * privacy pages. onCreate reads whether a phone is mandatory and hides the buttons holder if so,
 * then fetches the registered number into the field. onSubmit normalizes the entry and deletes or
 * saves it through LBClient, then finishes with result 1337. In mandatory mode an empty entry is
 * rejected, and back finishes with 1336. The custom tabs launcher is connected in onStart and
 * disconnected in onStop, so the links open through a live connection.
 */
package com.lanravex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBDevice;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.misc.customtabs.CustomTabsLauncher;
import com.lanravex.misc.customtabs.WebViewFallback;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
    @Bind(R.id.phone) EditText phone;
    @Bind(R.id.buttons_holder) View buttonsHolder;
    @Bind(R.id.progress) ProgressBar progress;

    CustomTabsLauncher customTabsLauncher;
    /**
     * Set only when the server returned a non-empty number, and later chooses between the "Modify"
     * and "Save" tracking events.
     */
    boolean phoneSaved = false;
    boolean phoneMandatory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindLayout(R.layout.activity_settings);

        phoneMandatory = getIntent().getBooleanExtra("com.lanravex.EXTRA_PHONE_MANDATORY", false);
        if (phoneMandatory)
            buttonsHolder.setVisibility(View.GONE);

        setupPhoneField();

        customTabsLauncher = new CustomTabsLauncher();

        setupToolbarTitle(getString(R.string.action_settings));

        LBClient.getInstance().getRegisteredPhone(new RetryCallback<String>() {
            @Override
            public void onSuccess(String response) {
                progress.setVisibility(View.GONE);
                // A null or empty response leaves the field blank; either way the progress bar is
                // hidden. The cursor is moved to the end of the loaded number.
                if (response != null && !response.isEmpty()) {
                    phoneSaved = true;
                    phone.setText(response);
                    phone.setSelection(phone.getText().length());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (phoneMandatory) {
            // In mandatory mode back finishes with 1336 instead of the default back behaviour,
            // unlike the 1337 a successful save or delete returns, so the caller can tell the user
            // left without a number.
            setResult(1336, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        customTabsLauncher.connect(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        customTabsLauncher.disconnect(this);
    }

    public void setupPhoneField() {
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phone.setHint(LBClient.getInstance().getPhoneExample());
    }

    @OnClick(R.id.submit)
    public void onSubmit() {
        final String enteredPhone = phone.getText().toString();
        // Normalization yields null for an unusable entry and an empty string for a cleared field.
        // Null is always an error, and empty is an error only when a phone is mandatory. Otherwise
        // empty deletes the stored number and anything else saves the normalized value.
        final String p = LBClient.getInstance().normalizeMobilePhone(enteredPhone);
        if (p == null || (phoneMandatory && p.isEmpty())) {
            phone.setError(getString(R.string.phone_error));
        } else if (p.isEmpty()) {
            LBClient.getInstance().deletePhone(new RetryCallback<LBDevice>() {
                @Override
                public void onSuccess(LBDevice response) {
                    trackPhoneEvent("Delete", null);
                    Intent intent = new Intent();
                    setResult(1337, intent);
                    finish();
                }
            });
        } else {
            LBClient.getInstance().savePhone(new RetryCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    Intent intent = new Intent();
                    // Tracks the normalized number, not the raw text, and uses phoneSaved to label
                    // the change.
                    trackPhoneEvent(phoneSaved ? "Modify" : "Save", p);
                    setResult(1337, intent);
                    finish();
                }
            }, p);
        }
    }

    @OnClick(R.id.license)
    public void onLicense() {
        CustomTabsLauncher.openUrl(this, Uri.parse(getString(R.string.licence_url)), getString(R.string.license), new WebViewFallback());
    }

    @OnClick(R.id.privacy)
    public void onPrivacy() {
        CustomTabsLauncher.openUrl(this, Uri.parse(getString(R.string.privacy_url)), getString(R.string.privacy), new WebViewFallback());
    }

    void trackPhoneEvent(String event, String phone) {
        try {
            JSONObject rawProps = new JSONObject();
            rawProps.put("Event", event);
            // On delete phone is null, so the "$phone" profile property is set to null.
            LBClient.getInstance().getMixpanel().getPeople().set("$phone", phone);
            LBClient.getInstance().getMixpanel().track("Mobile number", rawProps);
        } catch (Exception e) {
            Log.i("MY_LOG", "tracking exception " + e.toString());
        }
    }

    @Override
    @Subscribe
    public void onTicketUpdate(TicketChangedEvent event){
        super.onTicketUpdate(event);
    }
}
