// Stand-in for com.crashlytics.android.Crashlytics (the real kit sends crash reports to its maker's servers).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * A kit that reports nothing.
 */
public class Crashlytics extends Kit {
}
