/*
 * Pins the support library's linear layout manager to top-to-bottom order, with reverseLayout off.
 */
package com.lanravex.ui;

import android.content.Context;

/**
 * A vertical list layout manager.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
