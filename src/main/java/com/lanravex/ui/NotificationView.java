package com.lanravex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Banner in the toolbar layout; BaseActivity shows it while the app's notifications are off.
 */
public class NotificationView extends TextView {

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
