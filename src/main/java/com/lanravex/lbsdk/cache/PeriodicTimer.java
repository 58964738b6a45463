package com.lanravex.lbsdk.cache;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts on construction. The first run comes one period later, then every periodMs at a fixed
 * rate.
 */
public class PeriodicTimer {

    private int periodMs;
    private Timer timer;
    private TimerTask task;

    public PeriodicTimer(TimerTask task, int periodMs) {
        this.task = task;
        this.periodMs = periodMs;
        start();
    }

    public void start() {

        if (timer == null ) {
            timer = new Timer();
            // periodMs must be positive or Timer rejects it. A TimerTask can be scheduled only
            // once, so each start schedules a new one that runs task.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    task.run();
                }
            }, periodMs , periodMs);
        }
    }

    public void stop() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
