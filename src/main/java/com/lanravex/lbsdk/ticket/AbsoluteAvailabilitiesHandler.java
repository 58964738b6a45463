/*
 * Keeps one queue's availabilities up to date for a fixed start and end window and an appointment
 * type. The constructor sends the first request. Its first success starts a PeriodicTimer, built
 * with the queue config's reloadInterval, that calls refresh again. Every success replaces the
 * list and posts an AbsoluteAvailabilitiesEvent on the bus.
 */
package com.lanravex.lbsdk.ticket;

import android.util.Log;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.AbsoluteAvailabilitiesEvent;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.network.AuthGate;
import com.lanravex.lbsdk.network.RetryCallback;

import java.util.List;
import java.util.TimerTask;

import retrofit2.Call;

public class AbsoluteAvailabilitiesHandler {

    /**
     * Null until the first successful refresh; each success swaps in the server's list rather than
     * merging into it.
     */
    public List<LBAvailability> availabilities;

    LBQueueInfos queueInfos;
    /**
     * Held as double and cast back to long for every request.
     */
    double startTime;
    double endTime;
    String appointmentType;
    PeriodicTimer refreshTimer;

    public AbsoluteAvailabilitiesHandler(LBQueueInfos queueInfos, long startTime, long endTime, String appointmentType) {
        Log.v("LBSDK", "Initialization of a LBAbsoluteAvailabilitiesHandler instance for queue \""+queueInfos.queueId+"\", startTime \"" + startTime + "\", endTime \"" + endTime + "\" and appointmentType \""+appointmentType+"\"");
        this.queueInfos = queueInfos;
        this.startTime = startTime;
        this.endTime = endTime;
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
     * Stops the timer but leaves the field set, so later successful refreshes will not start a new
     * one; only startRefreshTimer does.
     */
    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    public void refresh() {
        Call<List<LBAvailability>> call = LBClient.getInstance().getAuthService().absoluteAvailabilities(queueInfos.queueId, (long)startTime, (long)endTime, appointmentType);
        AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<List<LBAvailability>>() {
            @Override
            public void onSuccess(List<LBAvailability> availabilities) {
                Log.v("LBSDK", "Refreshing absolute availabilities for queue \"" +
                        queueInfos.queueId + "\", startTime \"" + startTime + "\", endTime \"" + endTime+"\" and appointmentType \""+appointmentType+"\"");
                // Only the first success creates the timer; later timer-driven successes find it
                // set and leave it running.
                if (refreshTimer == null) {
                    startRefreshTimer();
                }
                AbsoluteAvailabilitiesHandler.this.availabilities = availabilities;
                LBClient.getBus().post(new AbsoluteAvailabilitiesEvent(queueInfos.queueId, AbsoluteAvailabilitiesHandler.this.availabilities));
            }
        });
    }


}
