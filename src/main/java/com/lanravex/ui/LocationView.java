/*
 * Shows or hides itself from the location setting only when updateVisibility is called. It does
 * not watch for changes on its own.
 */
package com.lanravex.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravex.misc.LocationReceiver;

/**
 * Banner in the toolbar layout, shown while location is off.
 */
public class LocationView extends TextView {

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateVisibility(Activity activity) {
        // GONE frees the banner's space while location is on.
        setVisibility(LocationReceiver.isLocationEnabled(activity) ? GONE : VISIBLE);
    }
}
