package com.lanravex.ui;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Banner in the toolbar layout, shown while location is off.
 */
public class LocationView extends TextView {

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout may set its own text.
        if (TextUtils.isEmpty(getText())) {
            setText("Location is off");
        }
    }

    /**
     * Visible when neither the GPS nor the network provider is enabled, else gone.
     */
    public void updateVisibility(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        // any failure while querying the providers counts as disabled
        try {
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        setVisibility(enabled ? GONE : VISIBLE);
    }
}
