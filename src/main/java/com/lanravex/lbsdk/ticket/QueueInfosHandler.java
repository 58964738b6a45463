/*
 * Fetches and caches one queue's LBQueueInfos for an appointment type and group size, and posts
 * QueueInfosUpdatedEvent after each successful fetch. A refresh timer refetches at the interval
 * the server sends in the config. Each tick also restarts an expiration timer, which posts
 * QueueInfosExpiredEvent only if expirationInterval passes without another tick, for example after
 * stopRefreshTimer. The constructor fetches at once and forces the first timer start.
 */
package com.lanravex.lbsdk.ticket;

import android.util.Log;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.QueueInfosExpiredEvent;
import com.lanravex.lbsdk.events.QueueInfosUpdatedEvent;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.network.AuthGate;
import com.lanravex.lbsdk.network.RetryCallback;

import java.util.TimerTask;

import retrofit2.Call;

public class QueueInfosHandler {

    protected String queueId;

    protected String appointmentType = "";

    protected int groupSize = 1;

    protected LBQueueInfos queueInfos;

    /**
     * Used until the first response; it is replaced by the config's reloadInterval whenever the
     * two differ.
     */
    protected int reloadInterval = 60000;

    /**
     * Must exceed reloadInterval for an actively refreshed handler to stay alive: with 60000 and
     * 3600000, each tick resets expiration long before it could fire.
     */
    protected int expirationInterval = 3600000;

    protected PeriodicTimer refreshTimer;

    protected PeriodicTimer expirationTimer;

    protected QueueInfosHandler(String queueId, String appointmentType, int groupSize) {
        Log.v("LBSDK", "Initialization of a LBQueueInfosHandler instance for queue \"" + queueId + "\", groupSize \"" + groupSize + "\" and appointmentType \"" + appointmentType + "\"");
        this.queueId = queueId;
        this.appointmentType = appointmentType;
        this.groupSize = groupSize;
        fetchQueueInfos(true);
    }

    protected void startRefreshTimer() {
        stopRefreshTimer();
        refreshTimer = new PeriodicTimer(new TimerTask() {
            @Override
            public void run() {
                // The expiration timer first starts here, on the first tick, not at construction.
                startExpirationTimer();
                fetchQueueInfos(false);
            }
        }, this.reloadInterval);
    }

    protected void startExpirationTimer() {
        stopExpirationTimer();
        expirationTimer = new PeriodicTimer(new TimerTask() {
            @Override
            public void run() {
                LBClient.getBus().post(new QueueInfosExpiredEvent(queueId));
            }
        }, expirationInterval);
    }

    protected void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    protected void stopExpirationTimer() {
        if (expirationTimer != null) {
            expirationTimer.stop();
        }
    }

    protected void setGroupSize(int size) {
        // The same size does nothing; a new size refetches without forcing a timer restart.
        if (size != groupSize) {
            groupSize = size;
            fetchQueueInfos(false);
        }
    }

    protected void fetchQueueInfos(boolean requireTimerRestart) {
        final Call<LBQueueInfos> call = LBClient.getInstance().getAuthService().queueInfos(queueId, appointmentType, groupSize);
        AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBQueueInfos>(call) {
            @Override
            public void onSuccess(LBQueueInfos queueInfos) {
                Log.v("LBSDK", "Refreshing queueInfos for queue \"" + queueId + "\" and appointmentType \"" + appointmentType + "\"");
                QueueInfosHandler.this.queueInfos = queueInfos;
                // Restarts when the interval changed, when no timer exists yet, or when the caller
                // forces it; otherwise the running timer keeps its phase.
                if (queueInfos.config.reloadInterval != reloadInterval || refreshTimer == null || requireTimerRestart) {
                    reloadInterval = queueInfos.config.reloadInterval;
                    startRefreshTimer();
                }
                LBClient.getBus().post(new QueueInfosUpdatedEvent(queueId));
            }
        });
    }
}
