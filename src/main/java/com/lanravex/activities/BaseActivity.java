/*
 * Base for the app's screens: binds the shared toolbar and banner views, applies the Calligraphy
 * font wrapper, and tracks a push-notification click when the screen was opened from one. While
 * the screen is resumed it listens for connectivity and location-mode broadcasts, and it shows the
 * notification banner when notifications are off. Subclasses call bindLayout in onCreate, then one
 * of the setupToolbar methods to fill the title.
 */
package com.lanravex.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanravex.R;
import com.lanravex.gcm.NotificationUtils;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.misc.ConnectivityReceiver;
import com.lanravex.misc.LocationReceiver;
import com.lanravex.ui.LocationView;
import com.lanravex.ui.NotificationView;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends TicketAwareActivity
    implements ConnectivityReceiver.ConnectivityListener, LocationReceiver.LocationStateListener {
    /**
     * Mixpanel event name, sent together with the push message ID.
     */
    final String pushClickedEvent = "Push clicked";

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.toolbar_title) TextView title;
    @Bind(R.id.toolbar_title_subtitle) TextView titleWithSubtitle;
    @Bind(R.id.toolbar_subtitle) TextView subtitle;
    @Bind(R.id.subtitle_group) View subtitleGroup;
    @Bind(R.id.NotificationView) NotificationView notificationView;
    @Bind(R.id.LocationView) LocationView locationView;

    /**
     * Both receivers are created with this activity as listener and reused across every resume and
     * pause.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);
    LocationReceiver modeChangedReceiver = new LocationReceiver(this);
    String pushId;

 	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Present only when the intent carries a push ID; its presence alone triggers the click
        // tracking.
        pushId = getIntent().getStringExtra("com.lanravex.EXTRA_PUSH_ID");

        if(pushId != null) {
            trackPushClicked();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on each resume because mode changes made while paused were not received.
        locationView.updateVisibility(this);

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, so broadcasts arrive only while
        // the screen is in front and each register has a matching unregister.
        registerReceiver(connectivityReceiver, connectivityFilter);

        IntentFilter modeChangedFilter = new IntentFilter();
        modeChangedFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(modeChangedReceiver, modeChangedFilter);

        // The banner is shown only when notifications are disabled for the app.
        if (NotificationUtils.areNotificationsEnabled(getApplicationContext())) {
            notificationView.setVisibility(View.GONE);
        } else {
            notificationView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(modeChangedReceiver);
    }

    void bindLayout(int layoutId) {
        // Views must exist before ButterKnife.bind looks them up, so the content view is set
        // first.
        setContentView(layoutId);
        ButterKnife.bind(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply the font configured in LBApplication to
		// inflated text views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * A null title leaves both title views untouched and does not set the up button.
     */
    public void setupToolbarNoTitle() {
        setupToolbarTitle(null);
    }

    public void setupToolbarTitle(String text) {
        setupToolbarSubtitle(text, null);
    }

    public void setupToolbarSubtitle(String text, String subText) {
        setupToolbar(text, subText, true);
    }

    void trackPushClicked() {
        // Any failure while building or sending the event is logged and swallowed, so the screen
        // still opens.
        try {
            JSONObject push = new JSONObject();
            push.put("Message id", pushId);

            LBClient.getInstance().getMixpanel().track(pushClickedEvent, push);

        } catch (Exception e) {
            Log.i("MY_LOG", "tracking exception " + e.toString());
        }
    }

    /**
     * Does nothing without a bound toolbar. The built-in title is switched off and the text goes
     * into the custom title views; a non-null subText picks the two-line group.
     */
    public void setupToolbar(String text, String subText, boolean back) {
        if(toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);

            if(actionBar != null) {
                actionBar.setIcon(R.drawable.logo);

                if(text != null) {
                    actionBar.setDisplayHomeAsUpEnabled(back);

                    if(subText != null) {
                        showTitleWithSubtitle(text, subText);
                    } else {
                        showTitle(text);
                    }
                }
            }
        }
    }

    void showTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    void showTitleWithSubtitle(String text, String subtitle) {
        subtitleGroup.setVisibility(View.VISIBLE);
        titleWithSubtitle.setText(text);
        this.subtitle.setText(subtitle);
    }

    @Override
    public void onConnectivityChanged(boolean connected) {

    }

    @Override
    public void onLocationStateChanged(boolean enabled) {
        // The location-off banner follows the mode change while the screen shows.
        locationView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Flushes queued Mixpanel events when the screen is destroyed.
        LBClient.getInstance().getMixpanel().flush();
        super.onDestroy();
    }
}
