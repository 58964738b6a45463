/*
 * Keeps one queue's availabilities up to date for a window of fixed length that starts again at
 * each request, for one appointment type. The constructor sends the first request. The first
 * success starts a PeriodicTimer at the queue config's reloadInterval that calls refresh again.
 * Each success stamps every availability with the start time of its own request, replaces the list
 * and posts a FloatingAvailabilitiesEvent.
 */
package com.lanravex.lbsdk.ticket;

import android.util.Log;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.FloatingAvailabilitiesEvent;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.network.AuthGate;
import com.lanravex.lbsdk.network.RetryCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import retrofit2.Call;

public class FloatingAvailabilitiesHandler {

    public List<LBAvailability> availabilities;

    LBQueueInfos queueInfos;
    double duration;
    String appointmentType;
    PeriodicTimer refreshTimer;

    public FloatingAvailabilitiesHandler(LBQueueInfos queueInfos, String appointmentType, long duration) {
        // Starts empty instead of null, so readers get an empty list before the first response
        // arrives.
        this.availabilities = new ArrayList<>();
        Log.v("LBSDK", "Initialization of a LBFloatingAvailabilitiesHandler instance for queue \""+queueInfos.queueId+"\", duration \"" + duration + "\" and appointmentType \""+appointmentType+"\"");
        this.queueInfos = queueInfos;
        this.duration = duration;
        this.appointmentType = appointmentType;
        refresh();
    }

    void startRefreshTimer() {
        stopRefreshTimer();
        refreshTimer = new PeriodicTimer(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, queueInfos.config.reloadInterval);
    }

    /**
     * Leaves the field set after stopping, so a later successful refresh does not restart the
     * timer; only startRefreshTimer does.
     */
    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    public void refresh() {
        // The window is rebuilt on every refresh. If Utils.elapsedMillis() gives 1000 and duration
        // is 3600000, the request asks for 1000 to 3601000. The value is final so the callback can
        // stamp origins with the time this request was built, not the time it was answered.
        final double startTime = Utils.elapsedMillis();
        double endTime = startTime + FloatingAvailabilitiesHandler.this.duration;
        Call<List<LBAvailability>> call = LBClient.getInstance().getAuthService().floatingAvailabilities(queueInfos.queueId, (long) startTime, (long) endTime, appointmentType);
        AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<List<LBAvailability>>() {
            @Override
            public void onSuccess(List<LBAvailability> availabilities) {
                Log.v("LBSDK", "Refreshing floating availabilities for queue \"" +
                        queueInfos.queueId + "\", duration \"" + duration + "\" and appointmentType \""+appointmentType+"\"");
                // Only the first success starts the timer; later successes leave the running one
                // alone.
                if (refreshTimer == null) {
                    startRefreshTimer();
                }
                // LBAvailabilities are relative to the time of the request,
                // so each one keeps that time as its origin.
                for (LBAvailability availability : availabilities) {
                    availability.origin = startTime;
                }
                FloatingAvailabilitiesHandler.this.availabilities = availabilities;
                LBClient.getBus().post(new FloatingAvailabilitiesEvent(queueInfos.queueId, FloatingAvailabilitiesHandler.this.availabilities));
            }
        });
    }

}
