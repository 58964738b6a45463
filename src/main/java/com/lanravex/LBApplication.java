/*
 * Application class that sets up crash reporting, the default font, the SDK client and analytics
 * once per process, and keeps a static handle to itself and its context. It also turns activity
 * start and stop calls into app-wide foreground and background events. Those events start and stop
 * network monitoring and the ticket refresh timer.
 */
package com.lanravex;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class LBApplication extends MultiDexApplication {
    private static Context context;
    private static LBApplication instance;
    // number of started activities; 0 means the app is in the background
    private int resumeCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Fabric.with(this, new Crashlytics());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HelveticaNeueLTStd-Roman.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The context is stored before LBClient.init, which reads it through getContext;
        // trackOpenApp below needs LBClient to be initialised already.
        setContext(getApplicationContext());
        LBClient.init(getContext());
        QueueInfosManager.initialize();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        trackOpenApp();
    }

    void trackOpenApp() {
        LBClient.getInstance().getMixpanel().track("Open app");
    }

    public static LBApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        LBApplication.context = context;
    }

    /**
     * Only the step from 0 to 1 fires onAppResumed. If the next screen's start is reported before
     * the old screen's stop, the count goes 1, 2, 1 and fires nothing.
     */
    public void onActivityStarted(){
        if (resumeCount == 0)
            onAppResumed();

        resumeCount++;
    }

    public void onActivityStopped(){
        // Only the step from 1 to 0 fires onAppPaused, so each call must pair with an earlier
        // onActivityStarted for the count to stay accurate.
        resumeCount--;

        if (resumeCount == 0)
            onAppPaused();
    }

    void onAppResumed() {
        Log.i("QueueApp", "app resumed");

        LBClient.getInstance().startNetworkMonitor();
        TicketManager.getInstance().startRefreshTimer();
    }

    void onAppPaused() {
        Log.i("QueueApp", "app paused");

        LBClient.getInstance().stopNetworkMonitor();
        TicketManager.getInstance().stopRefreshTimer();
    }
}
